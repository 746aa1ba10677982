/*
 * Builds the wizard page that asks for an authentication password: a logo at the left and, to its
 * right, a bold prompt naming the company above a labelled password field. The constructor builds
 * the form first, creating the field that getAuthPassword reads. It then loads the logo from the
 * classpath and nests the title and form in a BorderLayout panel.
 */
package com.raltebex.filestore.wizard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class Panel3 extends JPanel 
{
    private JButton selectCertButton;
    private JLabel iconLabel;
    private JLabel textLabel;
    private JPanel contentPanel;
    private JPanel titlePanel;
    private JTextField passTextField;

    private String company;
    private String logo;

    public Panel3(String company, String logo) 
    {
        this.company    = company;
        this.logo           = logo;

        // Runs first because it creates passTextField, which getAuthPassword reads.
        contentPanel = getContentPanel();
        contentPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

        iconLabel = new JLabel();
        ImageIcon icon = getImageIcon();
        if (icon != null) iconLabel.setIcon(icon);
        iconLabel.setBorder(new EtchedBorder(EtchedBorder.RAISED));

        setLayout(new BorderLayout());

        add(iconLabel, "West");

        titlePanel = new JPanel(new GridLayout(0, 1));
        {
            textLabel = new JLabel();
            textLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            // For company X the prompt ends with "supplied to you by X:".
            textLabel.setText("Please enter the authentication password supplied " + "to you by " + company + ":");
            titlePanel.add(textLabel);
            titlePanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        }

        JPanel secondaryPanel = new JPanel(new BorderLayout());
        {
            secondaryPanel.add(titlePanel, "North");
            secondaryPanel.add(contentPanel, "Center");
        }

        add(secondaryPanel, "Center");
    }

    private JPanel getContentPanel() 
    {
        JPanel contentPanel = new JPanel(new GridBagLayout());

        Font font = new Font("Dialog", Font.PLAIN, 12);

        GridBagConstraints c = new GridBagConstraints();
        // HORIZONTAL fill stretches each component across its cell; the reused constraints keep
        // this fill and gridy 0 for the field's cell.
        c.fill = GridBagConstraints.HORIZONTAL;

        JLabel label = new JLabel("Authentication password:");
        label.setFont(font);
        c.gridx = 0;
        c.gridy = 0;
        contentPanel.add(label, c);

        // Starts empty, with room for about 35 columns; what is typed is masked.
        passTextField = new JPasswordField("", 35);
        passTextField.setFont(font);
        c.gridx = 1;
        contentPanel.add(passTextField, c);

        return contentPanel;
    }

    /**
     * Looks the logo up under /resources/images/ on the classpath, e.g. logo x.png resolves to
     * /resources/images/x.png.
     */
    private ImageIcon getImageIcon() 
    {
        return new ImageIcon(getClass().getResource(new StringBuffer("/resources/images/")
                                                    .append(logo).toString()));
    }

    /**
     * Returns the typed characters unmasked, through getText on the field's declared JTextField
     * type.
     */
    public String getAuthPassword() 
    {
        return passTextField.getText();
    }
}
