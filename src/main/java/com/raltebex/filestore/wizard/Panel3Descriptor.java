/*
 * Wraps a Panel3 as the wizard page CERTIFICATE_PANEL, reached after Panel2Descriptor's page and
 * leading to Panel4Descriptor's page; whenever it is about to show, it enables the Next/Finish
 * button.
 */
package com.raltebex.filestore.wizard;

public class Panel3Descriptor extends WizardPanelDescriptor 
{
        public static final String IDENTIFIER = "CERTIFICATE_PANEL";

        Panel3 panel3;

        public Panel3Descriptor(String company, String logo) 
        {      
            panel3 = new Panel3(company, logo);
            setPanelDescriptorIdentifier(IDENTIFIER);
            setPanelComponent(panel3);
        }

        public Object getNextPanelDescriptor() 
        {
            return Panel4Descriptor.IDENTIFIER;
        }

        public Object getBackPanelDescriptor() 
        {
            return Panel2Descriptor.IDENTIFIER;
        }

        public void aboutToDisplayPanel() 
        {
            getWizard().setNextFinishButtonEnabled(true);
        }
}
