package com.raltebex.filestore.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * <p>Description: Modal dialog asking for one directory per prompt and, when required, a
 * password. It is shown by its constructor, so the caller reads the results straight after.</p>
 */
public class FSDirSelectDialog extends JDialog implements ActionListener {
    private Font font = new Font("Dialog", Font.PLAIN, 12);
    private int returnValue = JOptionPane.CANCEL_OPTION; // OK_OPTION, or CANCEL_OPTION when cancelled or closed

    // Dialog controls
    private JTextField dirTextField[];
    private JButton selectButton[];
    private JPasswordField passwordField = null;
    private JButton ok;
    private JButton cancel;

    /**
     * Constructor. owner must be a FileStoreGUI, because it is cast for icons.
     * @param prompts the label text of each directory field, in the order getDirectory reads them
     */
    public FSDirSelectDialog(Frame owner, String title, ArrayList prompts, boolean requirePassword, ImageIcon icon) {
        super(owner, title, true);

        // Set up container
        JPanel dialogPanel = new JPanel(new BorderLayout());
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Set up image panel
        JPanel ip = new JPanel();
        ip.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel iconLabel = new JLabel();
        iconLabel.setIcon(icon);
        ip.add(iconLabel);

        // Set up editor panel: one row of label, directory field and Select... button per prompt
        JPanel cp = new JPanel(new GridBagLayout());
        cp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 5, 10);

        dirTextField = new JTextField[prompts.size()];
        selectButton = new JButton[prompts.size()];
        for (int i = 0; i < prompts.size(); i++) {
            JLabel label = new JLabel((String) prompts.get(i));
            label.setFont(font);
            c.gridx = 0; c.gridy = i;
            cp.add(label, c);

            dirTextField[i] = new JTextField(30);
            dirTextField[i].setFont(font);
            c.gridx = 1;
            cp.add(dirTextField[i], c);

            selectButton[i] = new JButton("Select...");
            selectButton[i].setFont(font);
            selectButton[i].setIcon(((FileStoreGUI) owner).createImageIcon("folder_16_s.png"));
            selectButton[i].addActionListener(this);
            c.gridx = 2;
            cp.add(selectButton[i], c);
        }

        // Set up password field
        if (requirePassword) {
            JLabel passwordLabel = new JLabel("Password:");
            passwordLabel.setFont(font);
            passwordLabel.setToolTipText("Password used to encrypt and decrypt the files on the media");
            c.gridx = 0; c.gridy = prompts.size();
            cp.add(passwordLabel, c);

            passwordField = new JPasswordField(20);
            passwordField.setFont(font);
            c.gridx = 1;
            cp.add(passwordField, c);
        }

        // Set up button panel
        JPanel bp = new JPanel(new FlowLayout());
        bp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        ok = new JButton("OK");
        ok.setFont(font);
        ok.setIcon(((FileStoreGUI) owner).createImageIcon("check_24_s.png"));
        ok.addActionListener(this);
        bp.add(ok);

        cancel = new JButton("Cancel");
        cancel.setFont(font);
        cancel.setIcon(((FileStoreGUI) owner).createImageIcon("delete2_24_s.png"));
        cancel.addActionListener(this);
        bp.add(cancel);

        // Add panels to content pane
        dialogPanel.add(ip, BorderLayout.WEST);
        dialogPanel.add(cp, BorderLayout.CENTER);
        dialogPanel.add(bp, BorderLayout.SOUTH);
        setContentPane(dialogPanel);

        //Make OK the default button.
        getRootPane().setDefaultButton(ok);

        // Closing the window leaves the return value at CANCEL_OPTION, as Cancel does
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        //Size and show it; setVisible blocks until the dialog is disposed.
        pack();
        this.setResizable(false);
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    /** Handle action events
     * @param evt event
     */
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();

        if (source == ok) {
            // Refuse OK while a directory or a required password is empty
            for (int i = 0; i < dirTextField.length; i++) {
                if (dirTextField[i].getText().trim().length() == 0) {
                    JOptionPane.showMessageDialog(this, "Please select a directory.", getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            if (passwordField != null && passwordField.getPassword().length == 0) {
                JOptionPane.showMessageDialog(this, "Please enter a password.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            returnValue = JOptionPane.OK_OPTION;
            this.dispose();
        }

        if (source == cancel) {
            returnValue = JOptionPane.CANCEL_OPTION;
            this.dispose();
        }

        for (int i = 0; i < selectButton.length; i++) {
            if (source == selectButton[i]) {
                JFileChooser chooser = new JFileChooser();
                chooser.setApproveButtonText("Select");
                chooser.setDialogTitle("Select");
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int returnVal = chooser.showOpenDialog(this);
                if (returnVal == JFileChooser.APPROVE_OPTION)
                    dirTextField[i].setText(chooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    /**
     * @param i index of the prompt, in the order the prompts were given
     * @return the directory entered for that prompt
     */
    public String getDirectory(int i) {
        return dirTextField[i].getText().trim();
    }

    /**
     * @return the password entered, or null when none was asked for
     */
    public String getPassword() {
        if (passwordField == null) return null;
        return String.valueOf(passwordField.getPassword());
    }

    /**
     * @return JOptionPane.OK_OPTION after OK, JOptionPane.CANCEL_OPTION after Cancel or closing the window
     */
    public int getReturnValue() {
        return returnValue;
    }
}
