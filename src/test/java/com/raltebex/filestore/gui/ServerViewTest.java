package com.raltebex.filestore.gui;

import static com.raltebex.filestore.GuiDriver.button;
import static com.raltebex.filestore.GuiDriver.edt;
import static com.raltebex.filestore.GuiDriver.waitFor;
import static com.raltebex.filestore.GuiDriver.window;
import static com.raltebex.filestore.client.ServerBackupTest.select;
import static com.raltebex.filestore.client.ServerBackupTest.write;
import static org.junit.Assert.assertEquals;

import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.client.FileStoreEngine;
import com.raltebex.filestore.util.FileProperties;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Recovery tab's server tree and table, and the info panel's server usage and
 * free-trial prompt, against the backup server stand-in, driven on the event thread as clicks are.
 */
public class ServerViewTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileStoreConfig config;
    private FileStoreEngine engine;

    @Before
    public void setUp() throws Exception {
        config = TestServer.config(tmp.newFolder("client"));
        engine = new FileStoreEngine(config);
    }

    @Test
    public void browseServerFolderWithItsSizes() throws Exception {
        File docs = tmp.newFolder("docs");
        write(new File(docs, "a.txt"), 20000, 1);
        write(new File(docs, "gone.txt"), 100, 2);
        write(new File(docs, "sub/b.txt"), 3000, 3);
        FileSystemTree local = select(config, true, new FileProperties(docs.getPath(), 0L));
        engine.doBackup(0, null, null, local);
        new File(docs, "gone.txt").delete();
        assertEquals("Backup completed with no errors.", engine.doBackup(0, null, null, local));

        final FSDirTableModel table = new FSDirTableModel(1, config, engine);
        final FileSystemTree tree = edt(() -> new FileSystemTree(config, table, false));
        final String[] names = docs.getPath().substring(1).split("/");
        // The host, then each folder down to docs, as the user opens them
        final TreePath host = new TreePath(tree.getModel().getRoot());
        edt(() -> tree.setSelectionPath(host));
        // Sizes on from here: a size worker of the host's table could still update a row of the next
        config.setProperty("calcServerDirSizes", "true");
        edt(() -> {
            TreePath tp = host;
            for (String name : names) {
                tp = tp.pathByAddingChild(((FileSystemNode) tp.getLastPathComponent()).getChild(
                    new FileSystemNode(new FileProperties("/" + name, 0L), null)));
                tree.expandPath(tp);
            }
            tree.setSelectionPath(tp);
        });
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(Arrays.asList("FILE ARCHIVE", "sub", "a.txt"), edt(() -> {
            ArrayList<Object> l = new ArrayList<Object>();
            for (int i = 0; i < table.getRowCount(); i++) l.add(table.getValueAt(i, 1));
            return l;
        }));
        assertEquals(20000, ((FSFileLength) edt(() -> table.getValueAt(2, 2))).getLength());
        // Folder sizes arrive from the size worker
        waitFor("folder sizes", 10000, () -> ((FSFileLength) table.getValueAt(0, 2)).getLength() == 100
            && ((FSFileLength) table.getValueAt(1, 2)).getLength() == 3000);
        assertEquals("/archive," + day, ((FileSystemNode) table.getRow(0)).getFileName());

        // A failed request (the client certificate can't be read) leaves the folders as they were
        config.setProperty("clientAuthMechanism", "certificate");
        config.setProperty("clientCertKeyStore", new File(tmp.getRoot(), "none.p12").getPath());
        final TreePath docsPath = edt(() -> tree.getSelectionPath());
        edt(() -> tree.setSelectionPath(host));
        edt(() -> tree.setSelectionPath(docsPath));
        assertEquals(3, (int) edt(() -> table.getRowCount()));
    }

    @Test
    public void serverUsageOrTrialPromptWhenNoAnswer() throws Exception {
        final FSInfoPanel panel = edt(() -> new FSInfoPanel(new JLabel(), new JLabel(), config));
        panel.updateUsage();
        waitFor("server usage", 10000,
            () -> panel.usageLabel.getText().matches("Server usage: \\d+ MB / 500 MB \\(\\d+ %\\)"));
        assertEquals("false", config.getProperty("promptForTrial"));

        // No server listening: the trial prompt; "Never" ends the prompting
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        config.setProperty("serverName", "localhost:" + port);
        config.setProperty("promptForTrial", "true");
        panel.updateUsage();
        // Clicked once the prompt's modal loop runs: JOptionPane resets its value when it is shown
        Window prompt = window("trial prompt's modal loop", 10000, w -> w instanceof JDialog
            && "Raltebex Free Trial".equals(((JDialog) w).getTitle()) && button(w, "Never") != null
            && Thread.getAllStackTraces().values().stream().anyMatch(st ->
                Arrays.stream(st).anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport"))));
        edt(() -> button(prompt, "Never").doClick());
        waitFor("prompting ended", 10000, () -> "false".equals(config.getProperty("promptForTrial"))
            && panel.usageLabel.getText().equals("Server usage: -- MB / -- MB (-- %)"));
    }
}
