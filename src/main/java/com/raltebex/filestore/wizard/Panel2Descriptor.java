/*
 * Wraps a Panel2 as the wizard page CLIENT_PANEL, placed between the introduction page and
 * Panel3Descriptor's page; each time it is about to show, it enables the Next/Finish button.
 */
package com.raltebex.filestore.wizard;

public class Panel2Descriptor extends WizardPanelDescriptor 
{
        public static final String IDENTIFIER = "CLIENT_PANEL";

        Panel2 panel2;

        public Panel2Descriptor(String company, String logo) 
        {
                panel2 = new Panel2(company, logo);
                setPanelDescriptorIdentifier(IDENTIFIER);
                setPanelComponent(panel2);
        }

        public Object getNextPanelDescriptor() 
        {
                return Panel3Descriptor.IDENTIFIER;
        }

        public Object getBackPanelDescriptor() 
        {
                return Panel1Descriptor.IDENTIFIER;
        }

        public void aboutToDisplayPanel() 
        {
                getWizard().setNextFinishButtonEnabled(true);
        }
}
