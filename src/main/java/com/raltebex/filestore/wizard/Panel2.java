/*
 * Builds the wizard page that asks for this computer's host name: a logo at the left and, to its
 * right, a bold prompt above a one-row form with a labelled text field. The constructor builds the
 * form first, which creates the text field that getHostName later reads. It then loads the logo
 * from the classpath and nests the title and form in a BorderLayout panel.
 */
package com.raltebex.filestore.wizard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class Panel2 extends JPanel 
{
    private JLabel iconLabel;
    private JLabel textLabel;
    private JPanel contentPanel;
    private JPanel titlePanel;
    private JTextField hostNameTextField;

    private String company;
    private String logo;

    public Panel2(String company, String logo) 
    {
        this.company    = company;
        this.logo           = logo;

        // Runs first because it creates hostNameTextField, which getHostName reads.
        contentPanel = getContentPanel();
        contentPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

        iconLabel = new JLabel();
        ImageIcon icon = getImageIcon();
        if (icon != null) iconLabel.setIcon(icon);
        iconLabel.setBorder(new EtchedBorder(EtchedBorder.RAISED));

        setLayout(new BorderLayout());

        add(iconLabel, "West");

        // Zero rows and one column lets the grid stack any number of added components vertically.
        titlePanel = new JPanel(new GridLayout(0, 1));
        {
            textLabel = new JLabel();
            textLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            textLabel.setText("Please enter a name for this computer:");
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
        // HORIZONTAL fill stretches each component across its cell; the constraints object is
        // reused, so the field's cell keeps this fill and gridy 0.
        c.fill = GridBagConstraints.HORIZONTAL;

        JLabel label = new JLabel("Host name:");
        label.setFont(font);
        c.gridx = 0;
        c.gridy = 0;
        contentPanel.add(label, c);

        // Pre-filled with My Computer, so getHostName returns that unless the user edits it; 20
        // sets the preferred width in columns.
        hostNameTextField = new JTextField("My Computer", 20);
        hostNameTextField.setFont(font);
        c.gridx = 1;
        contentPanel.add(hostNameTextField, c);

        return contentPanel;
    }

    /**
     * Resolves the logo against the classpath root, e.g. logo x.png gives /resources/images/x.png.
     */
    private ImageIcon getImageIcon() 
    {
        return new ImageIcon(getClass().getResource(new StringBuffer("/resources/images/")
                                                    .append(logo).toString()));
    }

    /**
     * Reads the field at call time, so it reflects every edit made so far.
     */
    public String getHostName() 
    {
        return hostNameTextField.getText();
    }
}
