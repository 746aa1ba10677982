package com.raltebex.filestore.gui;

import javax.swing.filechooser.FileView;

// SKELETON: to be written for real
public class BackupSetFileView extends FileView {
}
