package com.raltebex.filestore.wizard;

import java.awt.Component;

// SKELETON: to be written for real
public class WizardPanelDescriptor
{
    public static final String FINISH = "FINISH";
    private Object identifier;
    private Component panel;
    private Wizard wizard;
    public WizardPanelDescriptor() {}
    public WizardPanelDescriptor(Object identifier, Component panel) { this.identifier = identifier; this.panel = panel; }
    public final void setPanelDescriptorIdentifier(Object id) { identifier = id; }
    public final Object getPanelDescriptorIdentifier() { return identifier; }
    public final void setPanelComponent(Component p) { panel = p; }
    public final Component getPanelComponent() { return panel; }
    public final Wizard getWizard() { return wizard; }
    void setWizard(Wizard w) { wizard = w; }
    public Object getNextPanelDescriptor() { return null; }
    public Object getBackPanelDescriptor() { return null; }
    public void aboutToDisplayPanel() {}
}
