package com.raltebex.filestore.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that shows the registered pages one at a time, with Back, Next (Finish on the last
 * page) and Cancel buttons that follow the current descriptor's back and next identifiers.
 */
public class Wizard implements ActionListener 
{
    private static final int FINISH_RETURN_CODE = 0;
    private static final int CANCEL_RETURN_CODE = 1;
    private static final int CLOSED_RETURN_CODE = 2;

    private JDialog wizardDialog;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private JButton backButton;
    private JButton nextButton;
    private JButton cancelButton;

    // Descriptors by the identifier they were registered under.
    private HashMap panels = new HashMap();
    private WizardPanelDescriptor currentPanel;
    private int returnCode;

    public Wizard() 
    {
        wizardDialog = new JDialog();
        wizardDialog.setModal(true);

        Font font = new Font("Dialog", Font.PLAIN, 12);

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        backButton = new JButton("Back");
        backButton.setFont(font);
        backButton.addActionListener(this);

        nextButton = new JButton("Next");
        nextButton.setFont(font);
        nextButton.addActionListener(this);

        cancelButton = new JButton("Cancel");
        cancelButton.setFont(font);
        cancelButton.addActionListener(this);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        {
            buttonPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
            buttonPanel.add(backButton);
            buttonPanel.add(nextButton);
            buttonPanel.add(cancelButton);
        }

        JPanel southPanel = new JPanel(new BorderLayout());
        {
            southPanel.add(new JSeparator(), "North");
            southPanel.add(buttonPanel, "Center");
        }

        wizardDialog.getContentPane().setLayout(new BorderLayout());
        wizardDialog.getContentPane().add(cardPanel, "Center");
        wizardDialog.getContentPane().add(southPanel, "South");
    }

    public JDialog getDialog() 
    {
        return wizardDialog;
    }

    /**
     * Adds the descriptor's component as a page under id and tells the descriptor its wizard.
     */
    public void registerWizardPanel(Object id, WizardPanelDescriptor descriptor) 
    {
        cardPanel.add(descriptor.getPanelComponent(), id.toString());
        descriptor.setWizard(this);
        panels.put(id, descriptor);
    }

    /**
     * Shows the page registered under id: sets the buttons from its back and next identifiers,
     * runs its aboutToDisplayPanel, then brings it to the front.
     */
    public void setCurrentPanel(Object id) 
    {
        WizardPanelDescriptor descriptor = (WizardPanelDescriptor) panels.get(id);
        if (descriptor == null) throw new WizardPanelNotFoundException();

        currentPanel = descriptor;

        backButton.setEnabled(descriptor.getBackPanelDescriptor() != null);
        if (WizardPanelDescriptor.FINISH.equals(descriptor.getNextPanelDescriptor())) {
            nextButton.setText("Finish");
        } else {
            nextButton.setText("Next");
        }

        descriptor.aboutToDisplayPanel();

        cardLayout.show(cardPanel, id.toString());
    }

    public void setNextFinishButtonEnabled(boolean enabled) 
    {
        nextButton.setEnabled(enabled);
    }

    /**
     * Shows the dialog and blocks until it is closed. Returns 0 when Finish was pressed, and
     * another value when the wizard was cancelled or its window closed.
     */
    public int showModalDialog() 
    {
        // Stays so if the window is closed, which only hides the dialog.
        returnCode = CLOSED_RETURN_CODE;

        wizardDialog.pack();
        wizardDialog.setLocationRelativeTo(null);
        wizardDialog.setVisible(true);
        wizardDialog.dispose();

        return returnCode;
    }

    public void actionPerformed(ActionEvent evt) 
    {
        Object source = evt.getSource();

        if (source == backButton) {
            setCurrentPanel(currentPanel.getBackPanelDescriptor());
        }
        if (source == nextButton) {
            Object next = currentPanel.getNextPanelDescriptor();
            if (WizardPanelDescriptor.FINISH.equals(next)) {
                close(FINISH_RETURN_CODE);
            } else {
                setCurrentPanel(next);
            }
        }
        if (source == cancelButton) {
            close(CANCEL_RETURN_CODE);
        }
    }

    private void close(int code) 
    {
        returnCode = code;
        wizardDialog.setVisible(false);
    }
}
