/*
 * Builds the wizard page where the user picks a backup set directory and a log directory, each
 * shown in a read-only text field beside a Select button. The constructor first derives a default
 * base directory from the operating system and the company, and the form uses it to pre-fill both
 * fields, so that step must come before getContentPanel. Both buttons send their clicks to
 * actionPerformed, which opens a directories-only chooser and writes an approved choice into the
 * matching field. getBackupSetDir and getLogDir read the fields' current text.
 */
package com.raltebex.filestore.wizard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class Panel4 extends JPanel implements ActionListener {
    private JButton selectBackupSetDirButton;
    private JButton selectLogDirButton;
    private JLabel iconLabel;
    private JLabel textLabel;
    private JPanel contentPanel;
    private JPanel titlePanel;
    private JTextField backupSetDirTextField;
    private JTextField logDirTextField;

    private String company;
    private String logo;
    /**
     * Base for both default paths; set once in the constructor, before the form is built.
     */
    private String defaultDir = null;

    public Panel4(String company, String logo) {
        this.company = company;
        this.logo = logo;

        if (System.getProperty("os.name").startsWith("Windows")) {
            // For company "X" this gives "C:\Program Files\X" on Windows, "/Applications/X" on Mac
            // and "X" in the user's home directory elsewhere.
            defaultDir = new StringBuffer("C:\\Program Files\\").append(company).toString();
        } else if (System.getProperty("os.name").startsWith("Mac")) {
            defaultDir = new StringBuffer("/Applications/").append(company).toString();
        } else {
            defaultDir = new StringBuffer(System.getProperty("user.home")).append(File.separator).append(company).toString();
        }

        // Must follow the defaultDir branch above, because getContentPanel appends to defaultDir
        // when it pre-fills both fields.
        contentPanel = getContentPanel();
        contentPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

        iconLabel = new JLabel();
        ImageIcon icon = getImageIcon(this.logo);
        if (icon != null) iconLabel.setIcon(icon);
        iconLabel.setBorder(new EtchedBorder(EtchedBorder.RAISED));

        setLayout(new BorderLayout());

        add(iconLabel, "West");

        titlePanel = new JPanel(new GridLayout(0, 1));
        {
            textLabel = new JLabel();
            textLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            textLabel.setText("Please select directories into which log files " + "and backup sets can be written:");
            titlePanel.add(textLabel, "Center");
            titlePanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        }

        JPanel secondaryPanel = new JPanel(new BorderLayout());
        {
            secondaryPanel.add(titlePanel, "North");
            secondaryPanel.add(contentPanel, "Center");
        }

        add(secondaryPanel, "Center");
    }

    private JPanel getContentPanel() {
        JPanel contentPanel = new JPanel(new GridBagLayout());

        Font font = new Font("Dialog", Font.PLAIN, 12);

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;

        JLabel backupSetDirLabel = new JLabel("Backup set directory:");
        backupSetDirLabel.setFont(font);
        c.gridx = 0;
        c.gridy = 0;
        // The top inset of 10 spaces the rows apart; one constraints object serves every cell, so
        // each setting made here carries over until it is reset.
        c.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(backupSetDirLabel, c);

        // The default is defaultDir, a separator and backupsets, e.g. /Applications/X/backupsets
        // on Mac for company X; 35 sets the preferred width in columns.
        backupSetDirTextField = new JTextField(new StringBuffer(defaultDir).append(File.separator).append("backupsets").toString(), 35);
        backupSetDirTextField.setFont(font);
        // Read-only, so the path changes only through the chooser in actionPerformed.
        backupSetDirTextField.setEditable(false);
        // Spans columns 1 to 3 so the button lands in column 4; the right inset of 20 leaves a gap
        // before it.
        c.gridwidth = 3;
        c.gridx = 1;
        c.insets = new Insets(10, 0, 0, 20);
        contentPanel.add(backupSetDirTextField, c);

        selectBackupSetDirButton = new JButton("Select...");
        selectBackupSetDirButton.setFont(font);
        selectBackupSetDirButton.setIcon(getImageIcon("folder_16_s.png"));
        // Both buttons share this listener; actionPerformed tells them apart by the event source.
        selectBackupSetDirButton.addActionListener(this);
        // Reset so the button, and the next row's label, each take a single cell.
        c.gridwidth = 1;
        c.gridx = 4;
        c.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(selectBackupSetDirButton, c);

        JLabel logDirLabel = new JLabel("Log directory:");
        logDirLabel.setFont(font);
        c.gridx = 0;
        // Second row; fill, gridwidth 1 and the top inset of 10 carry over from the previous cell.
        c.gridy = 1;
        contentPanel.add(logDirLabel, c);

        // Same rule as the backup field, ending in logs instead of backupsets.
        logDirTextField = new JTextField(new StringBuffer(defaultDir).append(File.separator).append("logs").toString(), 35);
        logDirTextField.setFont(font);
        logDirTextField.setEditable(false);
        c.gridwidth = 3;
        c.gridx = 1;
        c.insets = new Insets(10, 0, 0, 20);
        contentPanel.add(logDirTextField, c);

        selectLogDirButton = new JButton("Select...");
        selectLogDirButton.setFont(font);
        selectLogDirButton.setIcon(getImageIcon("folder_16_s.png"));
        selectLogDirButton.addActionListener(this);
        c.gridwidth = 1;
        c.gridx = 4;
        c.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(selectLogDirButton, c);

        return contentPanel;
    }

    /**
     * Takes a file name rather than reading logo, so it serves both the page logo and the folder
     * icon on each button.
     */
    private ImageIcon getImageIcon(String icon) {
        return new ImageIcon(getClass().getResource(new StringBuffer("/resources/images/")
                                                    .append(icon).toString()));
    }

    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();

        if (source == selectBackupSetDirButton) {
            JFileChooser fc = new JFileChooser();
            fc.setApproveButtonText("Select");
            fc.setDialogTitle("Select");
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Blocks until the modal dialog closes; cancelling or an error leaves the field's text
            // unchanged.
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // Stores the absolute path of the chosen directory, replacing the default.
                backupSetDirTextField.setText(fc.getSelectedFile().getAbsolutePath());
            }
        }
        if (source == selectLogDirButton) {
            JFileChooser fc = new JFileChooser();
            fc.setApproveButtonText("Select");
            fc.setDialogTitle("Select");
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                logDirTextField.setText(fc.getSelectedFile().getAbsolutePath());
            }
        }
    }

    /**
     * Returns the displayed path, whether the default or the last chooser selection.
     */
    public String getBackupSetDir() {
        return backupSetDirTextField.getText();
    }

    public String getLogDir() {
        return logDirTextField.getText();
    }
}
