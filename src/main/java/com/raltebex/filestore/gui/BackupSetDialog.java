package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.generic.GenericTable;
import com.raltebex.filestore.generic.GenericTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * <p>Description: Selects the backup sets run by the automated backup. The selection is kept
 * as an XMLEncoder ArrayList of set file names (e.g. "docs.set") in fs_selected_sets.xml in
 * the backup set directory.</p>
 */
public class BackupSetDialog extends JDialog implements ActionListener {
    private FileStoreConfig config = null;
    private static Logger logger = Logger.getLogger("com.raltebex.filestore");
    private BackupSetTableModel tableModel = new BackupSetTableModel();

    // Dialog controls
    private javax.swing.JButton cancel;
    private javax.swing.JButton ok;
    private Font font = new Font("Dialog", Font.PLAIN, 12);

    /**
     * Constructor. parent must be a FileStoreGUI, because it is cast for icons.
     */
    public BackupSetDialog(Frame parent, FileStoreConfig config) {
        super(parent, "Select backup sets", true);
        this.config = config;

        // Set up container
        JPanel dialogPanel = new JPanel(new BorderLayout());
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Set up image panel
        JPanel ip = new JPanel();
        ip.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel iconLabel = new JLabel();
        iconLabel.setIcon(((FileStoreGUI) parent).createImageIcon("clock_run_48_s.png"));
        ip.add(iconLabel);

        // Set up table panel; a click in the first column ticks or unticks a set
        JPanel cp = new JPanel(new BorderLayout());
        cp.setBorder(new TitledBorder(null, "Select backup sets for daily automated backups", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font));
        GenericTable table = new GenericTable(tableModel);
        table.setFont(font);
        table.setUpBooleanEditor("check2_16_p.png", "selection_16_p.png");
        table.setUpBooleanRenderer("check2_16_p.png", "selection_16_p.png");
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(400, 200));
        cp.add(scrollPane, BorderLayout.CENTER);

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
        setContentPane(dialogPanel);

        //Make OK the default button.
        getRootPane().setDefaultButton(ok);

        //Size it.
        pack();
        this.setResizable(false);
        setLocationRelativeTo(parent);
    }

    /*
     * Backup set directory as FileStore.runAutomatedBackup builds it: "" or the folder
     * followed by the separator
     */
    private String getBackupSetDir() {
        if (config.getProperty("backupSetDirectory").compareTo("") == 0) return "";
        return config.getProperty("backupSetDirectory") + File.separator;
    }

    /**
     * Fills the table with the .set files of the backup set directory, ticking those
     * in the saved selection.
     * @throws IOException if the backup set directory cannot be listed
     */
    public void populateTableModel() throws IOException {
        String[] setFiles = new File(config.getProperty("backupSetDirectory")).getAbsoluteFile().list();
        if (setFiles == null) {
            logger.warning("Error reading backup set directory");
            throw new IOException("Cannot list backup set directory");
        }
        Arrays.sort(setFiles);
        ArrayList selectedSets = loadSelectedSets(getBackupSetDir());
        for (int i = 0; i < setFiles.length; i++) {
            if (setFiles[i].endsWith(".set"))
                tableModel.addRow(setFiles[i], selectedSets.contains(setFiles[i]));
        }
    }

    /**
     * Loads the names of the sets selected for automated backup.
     * @param backupSetDir "" or the backup set folder followed by the separator
     * @return the set file names, empty when none are saved
     */
    public static ArrayList loadSelectedSets(String backupSetDir) {
        ArrayList sets = new ArrayList();
        XMLDecoder is = null;
        try {
            is = new XMLDecoder(new BufferedInputStream(new FileInputStream(backupSetDir + "fs_selected_sets.xml")));
            sets = (ArrayList) is.readObject();
        } catch (Exception e) {
            // No saved selection
        } finally {
            if (is != null) is.close();
        }
        return sets;
    }

    /* Save the ticked set names */
    private void saveSelectedSets() {
        XMLEncoder os = null;
        try {
            os = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(getBackupSetDir() + "fs_selected_sets.xml")));
            os.writeObject(tableModel.getSelectedSets());
            logger.info("Selected backup sets saved");
        } catch (IOException e) {
            logger.warning("Error saving selected backup sets");
        } finally {
            if (os != null) os.close();
        }
    }

    /** Handle action events
     * @param evt event
     */
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();

        if (source == ok) {
            saveSelectedSets();
            this.dispose();
        }

        if (source == cancel) {
            this.dispose();
        }
    }

    /**
     * Table model of the backup sets: a tick column and the set file name.
     */
    static class BackupSetTableModel extends GenericTableModel {
        private String[] columnNames = {"Run", "Backup set"};
        private ArrayList names = new ArrayList();
        private ArrayList ticks = new ArrayList();

        public void addRow(String name, boolean selected) {
            names.add(name);
            ticks.add(Boolean.valueOf(selected));
            fireTableChanged(null);
        }

        public ArrayList getSelectedSets() {
            ArrayList sets = new ArrayList();
            for (int i = 0; i < names.size(); i++) {
                if (((Boolean) ticks.get(i)).booleanValue()) sets.add(names.get(i));
            }
            return sets;
        }

        public int getHeaderWidth(int col) { return columnNames[col].length(); }

        public int getColumnWidth(int col) { return (col == 0) ? 1 : 40; }

        public int getColumnCount() { return columnNames.length; }

        public String getColumnName(int col) { return columnNames[col]; }

        public Class getColumnClass(int col) { return (col == 0) ? Boolean.class : String.class; }

        public int getRowCount() { return names.size(); }

        public Object getValueAt(int row, int col) { return (col == 0) ? ticks.get(row) : names.get(row); }

        public boolean isCellEditable(int row, int col) { return col == 0; }

        public void setValueAt(Object value, int row, int col) {
            ticks.set(row, value);
            fireTableCellUpdated(row, col);
        }
    }
}
