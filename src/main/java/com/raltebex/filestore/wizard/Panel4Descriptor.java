/*
 * Wraps a Panel4 as the wizard's last page, LOG_PANEL: Back returns to Panel3Descriptor's page,
 * Next yields the inherited FINISH value, and showing the page enables the Next/Finish button.
 */
package com.raltebex.filestore.wizard;

public class Panel4Descriptor extends WizardPanelDescriptor 
{
        public static final String IDENTIFIER = "LOG_PANEL";

        Panel4 panel4;

        public Panel4Descriptor(String company, String logo) 
        {      
            panel4 = new Panel4(company, logo);
            setPanelDescriptorIdentifier(IDENTIFIER);
            setPanelComponent(panel4);
        }

        public Object getNextPanelDescriptor() 
        {
            return FINISH;
        }

        public Object getBackPanelDescriptor() 
        {
            return Panel3Descriptor.IDENTIFIER;
        }

        public void aboutToDisplayPanel() 
        {
            getWizard().setNextFinishButtonEnabled(true);
        }

}
