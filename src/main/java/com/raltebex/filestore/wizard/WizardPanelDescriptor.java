package com.raltebex.filestore.wizard;

import java.awt.Component;

/**
 * Describes one page of a Wizard: the identifier it is registered under, the component shown for
 * it, and the identifiers of the pages before and after it. Subclasses override
 * getNextPanelDescriptor, getBackPanelDescriptor and aboutToDisplayPanel.
 */
public class WizardPanelDescriptor 
{
    /**
     * Returned by getNextPanelDescriptor on the last page; the Next button then reads Finish and
     * ends the wizard.
     */
    public static final String FINISH = "FINISH";

    private Object identifier;
    private Component panel;
    private Wizard wizard;

    public WizardPanelDescriptor() 
    {
    }

    public WizardPanelDescriptor(Object identifier, Component panel) 
    {
        this.identifier = identifier;
        this.panel      = panel;
    }

    public void setPanelDescriptorIdentifier(Object identifier) 
    {
        this.identifier = identifier;
    }

    public Object getPanelDescriptorIdentifier() 
    {
        return identifier;
    }

    public void setPanelComponent(Component panel) 
    {
        this.panel = panel;
    }

    public Component getPanelComponent() 
    {
        return panel;
    }

    /**
     * Set by Wizard.registerWizardPanel.
     */
    void setWizard(Wizard wizard) 
    {
        this.wizard = wizard;
    }

    /**
     * The wizard this descriptor was registered with, or null before registration.
     */
    public Wizard getWizard() 
    {
        return wizard;
    }

    /**
     * Identifier of the page shown when Next is pressed, or FINISH on the last page.
     */
    public Object getNextPanelDescriptor() 
    {
        return null;
    }

    /**
     * Identifier of the page shown when Back is pressed; null disables the Back button.
     */
    public Object getBackPanelDescriptor() 
    {
        return null;
    }

    /**
     * Runs each time just before the page is shown.
     */
    public void aboutToDisplayPanel() 
    {
    }
}
