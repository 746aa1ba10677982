package com.raltebex.filestore.gui;

import static com.raltebex.filestore.GuiDriver.edt;
import static com.raltebex.filestore.GuiDriver.waitFor;
import static com.raltebex.filestore.client.ServerBackupTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.client.FileStoreEngine;

import java.io.File;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Backup tab's local tree and directory table, built as FileStoreGUI builds them, over
 * a temporary folder as the only root folder.
 */
public class LocalBrowseTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileSystemTree tree;
    private FSDirTableModel table;

    /** The child of n named name (the tree keeps names with their leading separator). */
    static FileSystemNode child(FileSystemNode n, String name) {
        for (Enumeration e = n.children(); e.hasMoreElements();) {
            FileSystemNode c = (FileSystemNode) e.nextElement();
            if (!c.getIsNullNode() && c.getFileName().equals(name)) return c;
        }
        throw new AssertionError("no " + name + " under " + n.getFileName());
    }

    /** The row's status icon file, as the Status column shows it; null for none. */
    String status(int row) {
        ImageIcon icon = ((FSStatus) table.getValueAt(row, 5)).getIcon();
        return icon == null ? null : new File(icon.getDescription()).getName();
    }

    void select(FileSystemNode n) throws Exception {
        edt(() -> tree.setSelectionPath(new TreePath(n.getPath())));
    }

    @Test
    public void expandHostAndFolderListsChildrenWithSizeTypeDateStatusAndFolderSizes() throws Exception {
        File root = tmp.newFolder("root");
        File docs = new File(root, "docs");
        write(new File(docs, "a.txt"), 100, 1);
        write(new File(docs, "b.txt"), 200, 2);
        write(new File(docs, "sub/c.txt"), 300, 3);
        write(new File(docs, "sub/d.txt"), 50, 4);
        FileStoreConfig config = TestServer.config(tmp.newFolder("client"));
        config.setProperty("rootDirs", root.getPath());
        config.setProperty("calcLocalDirSizes", "true");
        FileStoreEngine engine = new FileStoreEngine(config);
        edt(() -> {
            table = new FSDirTableModel(0, config, engine);
            tree = new FileSystemTree(config, table, true);
        });

        // Host, then the root folder, then docs; ticked in the first column and backed up
        FileSystemNode host = (FileSystemNode) tree.getModel().getRoot();
        edt(() -> tree.expandPath(new TreePath(host.getPath())));
        FileSystemNode rootNode = child(host, root.getPath());
        edt(() -> tree.expandPath(new TreePath(rootNode.getPath())));
        FileSystemNode docsNode = child(rootNode, File.separator + "docs");
        select(rootNode);
        assertEquals("docs", table.getValueAt(0, 1));
        edt(() -> table.setValueAt(new FSSelectionState(1), 0, 0));
        assertEquals("Backup completed with no errors.", engine.doBackup(0, null, null, tree));

        // b.txt changed since, e.txt new, and a backup error recorded under sub
        new File(docs, "b.txt").setLastModified(System.currentTimeMillis() + 5000);
        write(new File(docs, "e.txt"), 10, 5);
        engine.getBackupErrors().add(new File(docs, "sub/d.txt").getPath());
        select(docsNode);

        String[] names = { "sub", "a.txt", "b.txt", "e.txt" };
        String[] states = { "error_16_p.png", "check_16_p.png", "warning_16_p.png", "unknown_16_p.png" };
        edt(() -> {
            assertEquals(names.length, table.getRowCount());
            for (int row = 0; row < names.length; row++) {
                File f = new File(docs, names[row]);
                assertEquals(names[row], table.getValueAt(row, 1));
                assertEquals(f.isDirectory() ? FSFileType.DIRECTORY : FSFileType.FILE,
                    ((FSFileType) table.getValueAt(row, 3)).getFileType());
                assertEquals(f.lastModified(), ((java.util.Date) table.getValueAt(row, 4)).getTime());
                assertEquals(states[row], status(row));
                if (row > 0) assertEquals(f.length(), ((FSFileLength) table.getValueAt(row, 2)).getLength());
            }
        });
        waitFor("folder size", () -> ((FSFileLength) table.getValueAt(0, 2)).getLength() == 350);

        // A folder with no recorded error shows no status
        engine.getBackupErrors().clear();
        assertNull(edt(() -> status(0)));

        // A file selected in the tree has nothing to list: the table stays on its folder
        select(child(docsNode, File.separator + "a.txt"));
        assertEquals(names.length, (int) edt(() -> table.getRowCount()));
    }

    /** The Documents button (Mac) with no Documents folder selects the home folder itself. */
    @Test
    public void autoExpandWithoutTheFolderSelectsHome() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "Music").mkdir();
        FileStoreConfig config = TestServer.config(tmp.newFolder("client"));
        config.setProperty("clientOS", "Mac OS X");
        config.setProperty("rootDirs", File.separator);
        FileStoreEngine engine = new FileStoreEngine(config);
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            edt(() -> {
                table = new FSDirTableModel(0, config, engine);
                tree = new FileSystemTree(config, table, true);
                tree.autoExpand(FileSystemTree.DOCUMENTS);
            });
            // The table lists what the selected folder holds
            assertTrue(edt(() -> {
                for (int row = 0; row < table.getRowCount(); row++) if ("Music".equals(table.getValueAt(row, 1))) return true;
                return false;
            }));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
