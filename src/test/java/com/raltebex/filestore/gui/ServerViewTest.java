package com.raltebex.filestore.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.client.FileStoreEngine;
import com.raltebex.filestore.util.FileProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 8 and 18: the Recovery tab's server tree and table, and the info panel's server usage and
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

    static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(t);
        return t.get();
    }

    /** Waits, at most ten seconds, until c is true on the event thread. */
    static void await(Callable<Boolean> c) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !onEdt(c); Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    @Test
    public void browseServerFolderWithItsSizes() throws Exception {
        File docs = tmp.newFolder("docs");
        Files.write(new File(docs, "a.txt").toPath(), new byte[20000]);
        Files.write(new File(docs, "gone.txt").toPath(), new byte[100]);
        new File(docs, "sub").mkdir();
        Files.write(new File(docs, "sub/b.txt").toPath(), new byte[3000]);
        FileSystemTree local = new FileSystemTree(config, null, true);
        local.addObject(null, new FileProperties(docs.getPath(), 0L), 0, 1);
        engine.doBackup(0, null, null, local);
        new File(docs, "gone.txt").delete();
        assertEquals("Backup completed with no errors.", engine.doBackup(0, null, null, local));

        final FSDirTableModel table = new FSDirTableModel(1, config, engine);
        final FileSystemTree tree = onEdt(() -> new FileSystemTree(config, table, false));
        final String[] names = docs.getPath().substring(1).split("/");
        // The host, then each folder down to docs, as the user opens them
        final TreePath host = new TreePath(tree.getModel().getRoot());
        onEdt(() -> { tree.setSelectionPath(host); return null; });
        // Sizes on from here: a size worker of the host's table could still update a row of the next
        config.setProperty("calcServerDirSizes", "true");
        onEdt(() -> {
            TreePath tp = host;
            for (String name : names) {
                tp = tp.pathByAddingChild(((FileSystemNode) tp.getLastPathComponent()).getChild(
                    new FileSystemNode(new FileProperties("/" + name, 0L), null)));
                tree.expandPath(tp);
            }
            tree.setSelectionPath(tp);
            return null;
        });
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(Arrays.asList("FILE ARCHIVE", "sub", "a.txt"), onEdt(() -> {
            ArrayList<Object> l = new ArrayList<Object>();
            for (int i = 0; i < table.getRowCount(); i++) l.add(table.getValueAt(i, 1));
            return l;
        }));
        assertEquals(20000, ((FSFileLength) onEdt(() -> table.getValueAt(2, 2))).getLength());
        // Folder sizes arrive from the size worker
        await(() -> ((FSFileLength) table.getValueAt(0, 2)).getLength() == 100
            && ((FSFileLength) table.getValueAt(1, 2)).getLength() == 3000);
        assertEquals("/archive," + day, ((FileSystemNode) table.getRow(0)).getFileName());
    }

    @Test
    public void serverUsageOrTrialPromptWhenNoAnswer() throws Exception {
        final FSInfoPanel panel = onEdt(() -> new FSInfoPanel(new JLabel(), new JLabel(), config));
        panel.updateUsage();
        await(() -> panel.usageLabel.getText().matches("Server usage: \\d+ MB / 500 MB \\(\\d+ %\\)"));
        assertEquals("false", config.getProperty("promptForTrial"));

        // No server listening: the trial prompt; "Never" ends the prompting
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        config.setProperty("serverName", "localhost:" + port);
        config.setProperty("promptForTrial", "true");
        panel.updateUsage();
        final AbstractButton[] never = new AbstractButton[1];
        // Clicked once the prompt's modal loop runs: JOptionPane resets its value when it is shown
        await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && "Raltebex Free Trial".equals(((JDialog) w).getTitle()))
                    never[0] = button(w, "Never");
            return never[0] != null && Thread.getAllStackTraces().values().stream().anyMatch(st ->
                Arrays.stream(st).anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport")));
        });
        onEdt(() -> { never[0].doClick(); return null; });
        await(() -> "false".equals(config.getProperty("promptForTrial"))
            && panel.usageLabel.getText().equals("Server usage: -- MB / -- MB (-- %)"));
    }

    static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
            if (k instanceof Container && button((Container) k, text) != null) return button((Container) k, text);
        }
        return null;
    }
}
