package com.raltebex.filestore.gui;

import java.awt.Frame;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JDialog;

// SKELETON: to be written for real
public class FSDirSelectDialog extends JDialog {
    public FSDirSelectDialog(Frame owner, String title, ArrayList prompts, boolean requirePassword, ImageIcon icon) { super(owner, title, true); }
    public String getDirectory(int i) { return null; }
    public String getPassword() { return null; }
    public int getReturnValue() { return 2; }
}
