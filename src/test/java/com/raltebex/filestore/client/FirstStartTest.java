/*
 * Drives the first start of the GUI client from the JUnit thread with GuiDriver. Each test deletes
 * filestore.cfg so that FileStoreConfig.initialise reports that no configuration was saved, and
 * points the configuration at the test server. The About dialog is closed with OK, then the set-up
 * wizard is walked page by page, with the current page recognised by its panel class. The first
 * test finishes the wizard after one step back and checks the saved file and the folders. The
 * second cancels on the host name page and checks that nothing is saved.
 */
package com.raltebex.filestore.client;

import static com.raltebex.filestore.GuiDriver.button;
import static com.raltebex.filestore.GuiDriver.click;
import static com.raltebex.filestore.GuiDriver.close;
import static com.raltebex.filestore.GuiDriver.edt;
import static com.raltebex.filestore.GuiDriver.find;
import static com.raltebex.filestore.GuiDriver.waitFor;
import static com.raltebex.filestore.GuiDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltebex.filestore.GuiDriver;
import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.gui.FileStoreGUI;
import com.raltebex.filestore.wizard.Panel1;
import com.raltebex.filestore.wizard.Panel2;
import com.raltebex.filestore.wizard.Panel3;
import com.raltebex.filestore.wizard.Panel4;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The first start with no saved configuration runs the About dialog and the set-up wizard
 * as the main window is built, as FileStore's GUI start does.
 */
public class FirstStartTest {

    static final String WIZARD = "Raltebex Online Backup System Set-up Wizard";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileStoreConfig config;

    @Before
    public void setUp() throws Exception {
        new File("filestore.cfg").delete();
        FileStore.reseller = "raltebex";
        config = new FileStoreConfig();
        // initialise returns true when no saved configuration was found, which is what sends the
        // client into the wizard.
        assertTrue("no saved configuration: run the wizard", config.initialise());
        config.setProperty("serverName", TestServer.start());
    }

    @After
    public void tearDown() throws Exception {
        GuiDriver.tidy();
    }

    static boolean pageIs(Window wizard, Class<?> panel) {
        // CardLayout leaves only the current page visible, so the visible instance of the panel
        // class marks the page being shown.
        return find(wizard, Component.class, x -> x.isVisible() && panel.isInstance(x)) != null;
    }

    @Test
    public void finishSavesConfigurationCreatesFoldersAndOpensMainWindow() throws Exception {
        AtomicReference<FileStoreGUI> gui = new AtomicReference<>();
        // Posted with invokeLater because building the GUI shows modal dialogs that block until
        // closed; gui is set only after the constructor returns, once the wizard is done.
        SwingUtilities.invokeLater(() -> gui.set(new FileStoreGUI(null, config, new FileStoreEngine(config), true)));

        close(window("About Raltebex Online Backup System"), "OK");
        Window wizard = window(WIZARD);
        // On the first page Back must be disabled, since that page has no back identifier.
        assertTrue(edt(() -> pageIs(wizard, Panel1.class) && !button(wizard, "Back").isEnabled()));
        click(wizard, "Next");
        waitFor("host name page", () -> pageIs(wizard, Panel2.class));
        edt(() -> find(find(wizard, Panel2.class), JTextField.class).setText("testhost"));
        click(wizard, "Next");
        waitFor("password page", () -> pageIs(wizard, Panel3.class));
        // typed into a field that masks it
        edt(() -> find(find(wizard, Panel3.class), JPasswordField.class, f -> f.echoCharIsSet()).setText(TestServer.PASSWORD));
        click(wizard, "Next");
        waitFor("folders page", () -> pageIs(wizard, Panel4.class));
        File sets = new File(tmp.getRoot(), "new/sets"), logs = new File(tmp.getRoot(), "new/logs");
        edt(() -> {
            Panel4 p = find(wizard, Panel4.class);
            // The folder fields are found by their pre-filled default paths ending in backupsets
            // and logs, then replaced with folders that do not exist yet.
            find(p, JTextField.class, f -> f.getText().endsWith("backupsets")).setText(sets.getPath());
            find(p, JTextField.class, f -> f.getText().endsWith("logs")).setText(logs.getPath());
        });
        // On the last page the Next button's text reads Finish.
        assertTrue(edt(() -> button(wizard, "Finish") != null));
        click(wizard, "Back");
        // After Back, the wait also requires the button to read Next again, proving it is
        // relabelled when leaving the last page.
        waitFor("password page again", () -> pageIs(wizard, Panel3.class) && button(wizard, "Next") != null);
        click(wizard, "Next");
        waitFor("folders page again", () -> pageIs(wizard, Panel4.class));
        close(wizard, "Finish");

        // Becomes non-null only once the FileStoreGUI constructor has returned after the wizard
        // closed.
        waitFor("main window", () -> gui.get() != null);
        assertEquals("Raltebex Online Backup System", gui.get().getTitle());
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream("filestore.cfg")) { saved.load(in); }
        assertEquals("testhost", saved.getProperty("hostName"));
        assertEquals(TestServer.PASSWORD, saved.getProperty("clientAuthPassword"));
        assertEquals(sets.getPath(), saved.getProperty("backupSetDirectory"));
        assertEquals(logs.getPath(), saved.getProperty("logDirectory"));
        // Finish must have created both folders, which did not exist before the wizard ran.
        assertTrue(sets.isDirectory());
        assertTrue(logs.isDirectory());
    }

    @Test
    public void cancelSavesNothing() throws Exception {
        // Run on its own thread because doInitialSetup blocks while its modal dialogs are showing.
        Thread setup = new Thread(() -> config.doInitialSetup(null));
        setup.start();
        close(window("About Raltebex Online Backup System"), "OK");
        Window wizard = window(WIZARD);
        click(wizard, "Next");
        waitFor("host name page", () -> pageIs(wizard, Panel2.class));
        close(wizard, "Cancel");
        // Bounded by 10 s, so a hung set-up fails the next assertion rather than stalling the run.
        setup.join(10000);
        assertFalse(setup.isAlive());
        assertFalse(new File("filestore.cfg").exists());
    }
}
