package com.raltebex.filestore.wizard;

import javax.swing.JPanel;

// SKELETON: to be written for real
public class Panel1 extends JPanel
{
    public Panel1(String company, String logo) {}
}
