package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FileStoreConfig;
import java.awt.Frame;
import java.io.IOException;
import java.util.ArrayList;
import javax.swing.JDialog;

// SKELETON: to be written for real
public class BackupSetDialog extends JDialog {
    public BackupSetDialog(Frame owner, FileStoreConfig config) { super(owner, true); }
    public void populateTableModel() throws IOException {}
    public static ArrayList loadSelectedSets(String backupSetDir) { return new ArrayList(); }
}
