/*
 * Modal dialog for editing the daily automated-backup settings held in a FileStoreConfig: an
 * enable flag, a start hour and a start minute. The constructor loads those three properties
 * first, then builds a checkbox and two bounded spinners seeded from them. Ticking or clearing the
 * checkbox enables or disables the time controls. OK writes the control values back, saves the
 * config and restarts the owner's timer before closing, while Cancel closes with nothing written.
 */
package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.exceptions.ConfigException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * <p>Description: Provides editor for backup scheduling information</p>
 */
public class SchedulingDialog extends JDialog implements ActionListener, ItemListener {
    /**
     * Kept so that saveConfiguration can write the edited values back and persist them.
     */
    private FileStoreConfig config = null; // used to store configuration information
    private static Logger logger = Logger.getLogger("com.raltebex.filestore");
    /**
     * These three fields hold only the values loaded from the config and are used to seed the
     * controls; the user's edits are read from the controls, not from these fields.
     */
    boolean backupEnabled = false;
    int startHour = 0;
    int startMin = 0;

    // Dialog controls
    private javax.swing.JButton cancel;
    private javax.swing.JButton ok;
    private javax.swing.JCheckBox backupEnabledCheckBox;
    private javax.swing.JLabel hourLabel;
    private javax.swing.JLabel minuteLabel;
    private javax.swing.JLabel startTimeLabel;
    private javax.swing.JSpinner hourSpinner;
    private javax.swing.JSpinner minuteSpinner;
    /**
     * Shared by the labels, checkbox, buttons and border title so that all the dialog text looks
     * the same.
     */
    private Font font = new Font("Dialog", Font.PLAIN, 12);
    /**
     * Cast to FileStoreGUI to get icons and, on save, to restart its timer; any other Frame type
     * throws ClassCastException in the constructor.
     */
    private Frame parent = null;

    /**
     * Constructor
     */
    public SchedulingDialog(Frame parent, FileStoreConfig config) {
        super(parent, "Scheduler", true);
        // Must run before the controls are built, because the checkbox and both spinner models
        // take their starting values from the fields it sets.
        this.initialiseConfig(config);
        this.config = config;
        this.parent = parent;

        // Set up container
        JPanel dialogPanel = new JPanel(new BorderLayout());
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        dialogPanel.setPreferredSize(new Dimension(550,180));

        // Set up image panel
        JPanel ip = new JPanel();
        ip.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel iconLabel = new JLabel();
        iconLabel.setIcon(((FileStoreGUI) parent).createImageIcon("clock_run_48_s.png"));
        iconLabel.setOpaque(true);
        iconLabel.setText("");
        ip.add(iconLabel);

        // Set up editor panel
        JPanel cp = new JPanel(new BorderLayout());
        cp.setBorder(new TitledBorder(null, "Set scheduling for daily automated backups", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font));

        // Set up enable scheduling checkbox
        backupEnabledCheckBox = new JCheckBox("Enable automated backups", backupEnabled);
        backupEnabledCheckBox.setFont(font);
        backupEnabledCheckBox.setToolTipText("Check this to enable daily automated backups at the specified time");
        // The initial selection is passed to the constructor, so no item event fires for it; the
        // starting state of the time controls is set by an explicit call further down.
        backupEnabledCheckBox.addItemListener(this);
        cp.add(backupEnabledCheckBox, BorderLayout.NORTH);

        JPanel timePanel = new JPanel(new FlowLayout());

        // Set up time label
        startTimeLabel = new javax.swing.JLabel("Start time:");
        startTimeLabel.setFont(font);
        startTimeLabel.setToolTipText("Set the time at which the daily backup should commence (using 24hr clock)");
        timePanel.add(startTimeLabel);
        
        // Set up start hour spinner that takes values from 0 - 23 hr
        SpinnerModel hourModel = new SpinnerNumberModel(startHour, 0, 23, 1);
        hourSpinner = new JSpinner(hourModel);
        hourSpinner.setEditor(new JSpinner.NumberEditor(hourSpinner, "##"));        
        hourLabel = new JLabel("hr");
        hourLabel.setFont(font);
        timePanel.add(hourSpinner);
        timePanel.add(hourLabel);

        // Set up start minute spinner that takes values from 0 - 59 min
        SpinnerModel minuteModel = new SpinnerNumberModel(startMin, 0, 59, 1);
        minuteSpinner = new JSpinner(minuteModel);
        minuteSpinner.setEditor(new JSpinner.NumberEditor(minuteSpinner, "#"));
        minuteLabel = new JLabel("min");
        minuteLabel.setFont(font);
        timePanel.add(minuteSpinner);
        // changeControlState runs after this and reads every time control, so it must stay after
        // the minute spinner and its label are created.
        timePanel.add(minuteLabel);

        // Set up initial state of time controls
        this.changeControlState();
        cp.add(timePanel, BorderLayout.CENTER);

        // Add application must be running warning
        JLabel warning = new JLabel("NOTE: Application must be running for backup to start at this time.");
        warning.setFont(font);
        cp.add(warning, BorderLayout.SOUTH);
        
        // Set up button panel
        JPanel bp = new JPanel(new FlowLayout());
        bp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        ok = new JButton("OK");
        ok.setFont(font);
        ok.setIcon(((FileStoreGUI) parent).createImageIcon("check_24_s.png"));
        ok.addActionListener(this);
        bp.add(ok);
        
        cancel = new JButton("Cancel");
        cancel.setFont(font);
        cancel.setIcon(((FileStoreGUI) parent).createImageIcon("delete2_24_s.png"));
        cancel.addActionListener(this);
        bp.add(cancel);

        // Add panels to content pane 
        dialogPanel.add(ip, BorderLayout.WEST);
        dialogPanel.add(cp, BorderLayout.CENTER);
        dialogPanel.add(bp, BorderLayout.SOUTH);

        //Make this dialog display it.
        setContentPane(dialogPanel);

        //Make OK the default button.
        getRootPane().setDefaultButton(ok);

        //Size it.
        pack();
        this.setResizable(false);
    }

    /*
     * Initialise configuration properties
     */
    private void initialiseConfig(FileStoreConfig config) {
        // Boolean.valueOf returns true only for the text "true", ignoring case; anything else,
        // including null, leaves backups disabled.
        backupEnabled = Boolean.valueOf(config.getProperty("autoBackupEnabled")).booleanValue();

        // Integer.parseInt throws NumberFormatException for a value that is not a whole number,
        // which aborts the constructor.
        startHour = Integer.parseInt(config.getProperty("backupStartHour"));
        startMin = Integer.parseInt(config.getProperty("backupStartMin"));
    }

    /** Handle action events
     * @param evt event
     */
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();

        // OK saves and then closes; Cancel only closes, so the config and the timer stay as they
        // were.
        if (source == ok) {
            // Save configuration
            saveConfiguration();
            this.dispose();
        }

        if (source == cancel) {
            this.dispose();       
        }
    }

    /** Handle item events
     * @param evt event
     */
    public void itemStateChanged(ItemEvent evt) {
        this.changeControlState();            
    }

    /* Change state of timer controls */
    private void changeControlState() {
        // The enabled state of the start label, both spinners and their unit labels follows the
        // checkbox; the warning text and the buttons are not affected.
        boolean sel = backupEnabledCheckBox.isSelected();
        startTimeLabel.setEnabled(sel);
        hourLabel.setEnabled(sel);
        minuteLabel.setEnabled(sel);
        hourSpinner.setEnabled(sel);
        minuteSpinner.setEnabled(sel);
    }

    /* Save configuration */
    private void saveConfiguration() {
        config.setProperty("autoBackupEnabled", Boolean.toString(backupEnabledCheckBox.isSelected()));
        // The spinner models were built from int values, so getValue returns Integer objects and
        // these casts hold.
        config.setProperty("backupStartHour", ((Integer)hourSpinner.getValue()).toString());
        config.setProperty("backupStartMin", ((Integer)minuteSpinner.getValue()).toString());
        
        // The properties are already changed in memory before this save. A ConfigException is only
        // logged, and either way the timer is then stopped and re-initialised so that a new start
        // time takes effect.
        try {
            config.saveConfiguration();
            logger.info("Client configuration saved");
        } catch (ConfigException e) {
            logger.warning("Error saving client configuration");
        }

        ((FileStoreGUI) parent).getTimerController().stop();
        ((FileStoreGUI) parent).initialiseTimer();
    }
}
