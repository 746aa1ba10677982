/*
 * Tests the main window as FileStore.main opens it over a saved configuration. The tests cover the
 * configuration dialog's Cancel and OK, the daily timer set in the Scheduler and the backup it
 * runs, the Client log tab with its log record table, and the About, help and FAQ items. start
 * saves the test configuration and calls main. It then finds the window by its title and waits
 * until the usage label no longer contains "--". saved reads filestore.cfg from the working
 * directory, where the assertions expect saved settings. tearDown stops the timer and closes what
 * GuiDriver opened.
 */
package com.raltebex.filestore.gui;

import static com.raltebex.filestore.GuiDriver.click;
import static com.raltebex.filestore.GuiDriver.close;
import static com.raltebex.filestore.GuiDriver.edt;
import static com.raltebex.filestore.GuiDriver.find;
import static com.raltebex.filestore.GuiDriver.waitFor;
import static com.raltebex.filestore.GuiDriver.window;
import static com.raltebex.filestore.client.AutomatedBackupTest.selectDailySet;
import static com.raltebex.filestore.client.ServerBackupTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltebex.filestore.GuiDriver;
import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.client.FSBackupStatistics;
import com.raltebex.filestore.client.FileStore;
import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.client.FileStoreEngine;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window as FileStore.main opens it over a saved configuration
 * pointed at the test server.
 */
public class MainWindowTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File client;
    private FileStoreGUI gui;

    /** Saves a set-up configuration (with these key, value pairs) and starts the program as its users do. */
    FileStoreGUI start(String... settings) throws Exception {
        FileStoreConfig config = TestServer.config(client);
        // Settings are read as key, value pairs, e.g. ("rootDirs", path); an odd count throws on
        // settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) config.setProperty(settings[i], settings[i + 1]);
        // These three flags are set after the caller's pairs, so a caller cannot override them.
        config.setProperty("selectedSetsConverted", "true");
        config.setProperty("backupSetsConverted", "true");
        config.setProperty("backupSetsConverted2", "true");
        config.saveConfiguration();
        FileStore.main(new String[0]);
        gui = (FileStoreGUI) window("Raltebex Online Backup System");
        // The first server usage answer switches the free-trial prompt off
        waitFor("server usage", () -> gui.infoPanel.usageLabel.getText().indexOf("--") == -1);
        return gui;
    }

    @Before
    public void setUp() throws Exception {
        client = tmp.newFolder("client");
    }

    @After
    public void tearDown() throws Exception {
        // gui stays null if start was never called or failed; stopping the timer keeps it from
        // firing during later tests.
        if (gui != null) gui.getTimerController().stop();
        GuiDriver.tidy();
    }

    static Properties saved() throws Exception {
        Properties p = new Properties();
        // Reads the file from disk, not from the live config, so the assertions prove the settings
        // were saved.
        try (FileInputStream in = new FileInputStream("filestore.cfg")) { p.load(in); }
        return p;
    }

    /** The Client log tab's text. */
    String log() {
        // The first JTextPane in the window is the Client log tab's.
        return find(gui, JTextPane.class).getText();
    }

    @Test
    public void configurationOkSavesAndNewHostNameRebuildsBothTrees() throws Exception {
        start();
        click(gui, "Configuration...");
        Window dialog = window("System configuration");
        // The host name field is found by its current text, "testhost", which the test
        // configuration sets.
        edt(() -> find(dialog, JTextField.class, f -> f.getText().equals("testhost")).setText("renamed"));
        // Cancel must leave both the live config and the saved file unchanged.
        close(dialog, "Cancel");
        assertEquals("testhost", gui.clientConfig.getProperty("hostName"));
        assertEquals("testhost", saved().getProperty("hostName"));

        click(gui, "Configuration...");
        Window again = window("System configuration");
        edt(() -> {
            find(again, JTextField.class, f -> f.getText().equals("testhost")).setText("renamed");
            find(again, JCheckBox.class, b -> b.getText().equals("Calculate local directory sizes")).doClick();
        });
        close(again, "OK");
        assertEquals("renamed", gui.clientConfig.getProperty("hostName"));
        assertEquals("true", gui.clientConfig.getProperty("calcLocalDirSizes"));
        assertEquals("renamed", saved().getProperty("hostName"));
        assertEquals("true", saved().getProperty("calcLocalDirSizes"));
        // The trees are rebuilt after the dialog closes, so this polls until both roots carry the
        // new host name.
        waitFor("trees rebuilt", () ->
            ((FileSystemNode) gui.localFSTree.getModel().getRoot()).getFileName().equals("renamed")
            && ((FileSystemNode) gui.serverFSTree.getModel().getRoot()).getFileName().equals("renamed"));
    }

    @Test
    public void runTimeStartsDailyTimerWhoseTaskBacksUpSelectedSets() throws Exception {
        File docs = tmp.newFolder("docs");
        Files.write(new File(docs, "a.txt").toPath(), "scheduled".getBytes());
        // docs is the one root folder, ticked in the Backup tab and saved as the selected set
        selectDailySet(TestServer.config(client), docs);
        start("rootDirs", docs.getPath());

        // Two minutes ahead, with seconds and milliseconds cleared, since the spinners only set
        // hour and minute: 10:07:42 gives 10:09:00.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        click(gui, "Set Run Time...");
        Window dialog = window("Scheduler");
        edt(() -> {
            // The dialog's only checkbox; after OK, autoBackupEnabled is saved as "true".
            find(dialog, JCheckBox.class).doClick();
            // The hour and minute spinners are told apart by their maximum: 23 and 59.
            find(dialog, JSpinner.class, s -> (Integer) ((SpinnerNumberModel) s.getModel()).getMaximum() == 23)
                .setValue(at.get(Calendar.HOUR_OF_DAY));
            find(dialog, JSpinner.class, s -> (Integer) ((SpinnerNumberModel) s.getModel()).getMaximum() == 59)
                .setValue(at.get(Calendar.MINUTE));
        });
        close(dialog, "OK");
        assertEquals("true", saved().getProperty("autoBackupEnabled"));
        FSTimerController timer = gui.getTimerController();
        assertTrue(timer.timer != null);
        // A daily task not yet run reports its first run one period before that run
        long first = timer.task.scheduledExecutionTime() + 86400000L;
        // Allows 1000 ms of difference between the computed first run and the chosen time.
        assertTrue(Math.abs(first - at.getTimeInMillis()) < 1000);

        // The run the timer makes at that time
        timer.task.run();
        File stored = stored(new File(docs, "a.txt"));
        // The backup runs off the test thread, so the test waits for the status label's final
        // text.
        waitFor("automated backup", () -> gui.statusLabel.getText().equals("Backup completed with no errors."));
        assertEquals("scheduled", new String(Files.readAllBytes(stored.toPath())));
    }

    @Test
    public void logTabLoadsRecordsAddsOneAfterBackupWarnsOnDoubleClickAndClears() throws Exception {
        File logs = new File(client, "logs");
        logs.mkdirs();
        // One hour earlier, so this timestamp differs from any record the test's backup adds.
        Timestamp t = new Timestamp(System.currentTimeMillis() - 3600000);
        // Writes one summary file into logs before start, so the table loads exactly one record,
        // whose column 0 is TRUE and column 2 is t.
        new FileStoreEngine(TestServer.config(client)).writeBackupSummary(1, true, t, t,
            new File(logs, "dt_backup_earlier.html"), null);
        start();
        FSLogRecordTable table = edt(() -> find(gui, FSLogRecordTable.class));
        edt(() -> {
            assertEquals(1, table.getRowCount());
            assertEquals(Boolean.TRUE, table.getModel().getValueAt(0, 0));
            assertEquals(t, table.getModel().getValueAt(0, 2));
        });

        // A backup to the server (nothing selected) ends with its summary
        click(gui, "Backup to Server");
        // A backup with nothing selected still adds a record, with FALSE in column 0.
        waitFor("new log record", () -> table.getRowCount() == 2);
        assertEquals(Boolean.FALSE, edt(() -> table.getModel().getValueAt(1, 0)));
        // Loading from disk also gives two records, so the new one was written to logs.
        assertEquals(2, FSBackupStatistics.loadLogRecords(logs.getPath()).size());

        // Double-clicking a record outside Java Web Start warns in the log, in the warning style
        edt(() -> {
            table.setRowSelectionInterval(0, 0);
            Rectangle r = table.getCellRect(0, 1, true);
            // A MOUSE_CLICKED event with click count 2, 1 px inside cell (0, 1), acts as a
            // double-click on the selected row.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                0, r.x + 1, r.y + 1, 2, false, MouseEvent.BUTTON1));
        });
        String text = edt(this::log);
        // lastIndexOf finds the newest warning, in case an earlier one is already in the log.
        int at = text.lastIndexOf("Cannot launch default web browser");
        assertTrue(text, at != -1);
        edt(() -> {
            StyledDocument doc = find(gui, JTextPane.class).getStyledDocument();
            AttributeSet style = doc.getCharacterElement(at).getAttributes();
            assertTrue(StyleConstants.isBold(style));
            // Warnings are bold, in the color (255, 170, 0).
            assertEquals(new Color(255, 170, 0), StyleConstants.getForeground(style));
        });

        click(gui, "Clear Log");
        waitFor("log cleared", () -> log().isEmpty());
        // Clear Log empties only the text pane; the table keeps its two records.
        assertEquals(2, edt(() -> table.getRowCount()).intValue());
    }

    @Test
    public void aboutShowsLogoAndPageHelpAndFaqWarn() throws Exception {
        start();
        click(gui, "About");
        Window about = window("About Raltebex Online Backup System");
        // The page loads after the dialog shows, so this polls for its text.
        waitFor("about page", () -> find(about, JEditorPane.class).getText().contains("backs up your chosen files"));
        assertTrue(edt(() -> find(about, JLabel.class, l -> l.getIcon() != null).getIcon().toString()).endsWith("/raltebex_logo.png"));
        close(about, "OK");

        // Each of Online Help and FAQ adds one warning, so the counts are taken relative to this
        // starting count.
        int before = count(edt(this::log));
        click(gui, "Online Help");
        waitFor("help warning", () -> count(log()) == before + 1);
        click(gui, "FAQ");
        waitFor("FAQ warning", () -> count(log()) == before + 2);
    }

    static int count(String log) {
        // The limit -1 keeps trailing empty pieces, so a log ending with the phrase still counts:
        // "aPbP" split on "P" gives 3 pieces, so 2 matches.
        return log.split("Cannot launch default web browser", -1).length - 1;
    }
}
