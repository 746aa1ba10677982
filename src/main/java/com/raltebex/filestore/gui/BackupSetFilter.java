package com.raltebex.filestore.gui;

import java.io.File;
import javax.swing.filechooser.FileFilter;

// SKELETON: to be written for real
public class BackupSetFilter extends FileFilter {
    public boolean accept(File f) { return true; }
    public String getDescription() { return "Backup sets"; }
    public static String getExtension(String name) { return null; }
}
