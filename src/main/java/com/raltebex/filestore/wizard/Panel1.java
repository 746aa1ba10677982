/*
 * Builds the introductory wizard page as a BorderLayout panel: the logo label on the west, and in
 * the centre a bold title stacked above a column of plain welcome lines. The company name is
 * inserted into the title and into two of the welcome lines. The constructor stores company and
 * logo first, because getContentPanel and getImageIcon both read those fields while the page is
 * assembled.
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
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Introduction page of the wizard: the logo on the left, a bold title and a short welcome to the
 * company's Online Backup System.
 */
public class Panel1 extends JPanel 
{
    private JLabel iconLabel;
    private JLabel textLabel;
    private JPanel contentPanel;
    private JPanel titlePanel;

    /**
     * Inserted into the title label and into the first and third welcome lines.
     */
    private String company;
    /**
     * File name of the logo image, looked up under /resources/images/ on the classpath.
     */
    private String logo;

    public Panel1(String company, String logo) 
    {
        this.company    = company;
        this.logo           = logo;

        // Safe to call here only because company has already been stored above; otherwise the
        // welcome lines would read "null".
        contentPanel = getContentPanel();
        contentPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

        iconLabel = new JLabel();
        ImageIcon icon = getImageIcon();
        if (icon != null) iconLabel.setIcon(icon);
        iconLabel.setBorder(new EtchedBorder(EtchedBorder.RAISED));

        setLayout(new BorderLayout());

        add(iconLabel, "West");

        // GridLayout(0, 1) gives a single column with as many rows as labels are added, here just
        // the title.
        titlePanel = new JPanel(new GridLayout(0, 1));
        {
            textLabel = new JLabel();
            textLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            textLabel.setText("Welcome to the " + company + " Online Backup System");
            titlePanel.add(textLabel);
            titlePanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        }

        // Title in North and content in Center, so the welcome lines take whatever height is left
        // below the title.
        JPanel secondaryPanel = new JPanel(new BorderLayout());
        {
            secondaryPanel.add(titlePanel, "North");
            secondaryPanel.add(contentPanel, "Center");
        }

        add(secondaryPanel, "Center");
    }

    /**
     * One line of welcome text per row, left-aligned.
     */
    private JPanel getContentPanel() 
    {
        JPanel contentPanel = new JPanel(new GridBagLayout());

        Font font = new Font("Dialog", Font.PLAIN, 12);

        GridBagConstraints c = new GridBagConstraints();
        // WEST anchors each label to the left of its cell, and gridx 0 keeps every line in one
        // column.
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;

        // The single-space entry is kept as its own row, which leaves a blank line before the
        // final prompt.
        String[] lines = {
            "This wizard will set up the " + company + " Online Backup System on this computer.",
            "You will be asked for a name for this computer, the authentication password",
            "supplied to you by " + company + ", and directories for log files and backup sets.",
            " ",
            "Click Next to continue."
        };
        for (int i = 0; i < lines.length; i++) {
            JLabel label = new JLabel(lines[i]);
            label.setFont(font);
            // Each line gets its own row, so the fifth entry, "Click Next to continue.", lands in
            // row 4.
            c.gridy = i;
            contentPanel.add(label, c);
        }

        return contentPanel;
    }

    private ImageIcon getImageIcon() 
    {
        // The leading slash makes getResource resolve the path from the classpath root rather than
        // from this class's package, so a logo of "x.png" is read from /resources/images/x.png.
        return new ImageIcon(getClass().getResource(new StringBuffer("/resources/images/")
                                                    .append(logo).toString()));
    }
}
