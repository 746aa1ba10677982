package com.raltebex.filestore.wizard;

import javax.swing.JDialog;

// SKELETON: to be written for real
public class Wizard
{
    private JDialog dialog = new JDialog();
    public JDialog getDialog() { return dialog; }
    public void registerWizardPanel(Object id, WizardPanelDescriptor d) {}
    public void setCurrentPanel(Object id) {}
    public int showModalDialog() { return 1; }
    public void setNextFinishButtonEnabled(boolean b) {}
}
