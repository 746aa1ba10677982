/*
 * Registers the introduction wizard page, a Panel1 built from company and logo; Next leads to
 * Panel2Descriptor's page and Back returns null.
 */
package com.raltebex.filestore.wizard;

public class Panel1Descriptor extends WizardPanelDescriptor 
{
    public static final String IDENTIFIER = "INTRODUCTION_PANEL";

    public Panel1Descriptor(String company, String logo) 
    {
        super(IDENTIFIER, new Panel1(company, logo));
    }

    public Object getNextPanelDescriptor() 
    {
        return Panel2Descriptor.IDENTIFIER;
    }

    public Object getBackPanelDescriptor() 
    {
        return null;
    }
}
