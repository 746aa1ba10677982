package com.raltebex.filestore.gui;

import static org.junit.Assert.assertEquals;

import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.client.FileStoreEngine;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Selection in the first column of the Backup tab's table, as a user's clicks make it,
 * over a local tree whose root folder is a temporary folder holding f.txt and A/a.txt, A/B/b.txt,
 * A/B/C/c.txt.
 */
public class SelectionTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FSDirTableModel model;
    private FSDirTable table;
    private FileSystemTree tree;
    private File top;

    @Before
    public void setUp() throws Exception {
        FileStoreConfig config = TestServer.config(tmp.newFolder("client"));
        top = tmp.newFolder("top");
        new File(top, "A/B/C").mkdirs();
        for (String f : new String[] { "f.txt", "A/a.txt", "A/B/b.txt", "A/B/C/c.txt" })
            new File(top, f).createNewFile();
        config.setProperty("rootDirs", top.getPath());
        model = new FSDirTableModel(0, config, new FileStoreEngine(config));
        table = new FSDirTable(model);
        tree = new FileSystemTree(config, model, true);
        tree.expandPath(new TreePath(tree.getModel().getRoot()));
    }

    /** Opens the folder under top (path "" for top itself) in the tree, as a click on it does. */
    private void open(String path) {
        FileSystemNode n = (FileSystemNode)((FileSystemNode)tree.getModel().getRoot()).getChildAt(0);
        TreePath tp = new TreePath(n.getPath());
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            tree.setSelectionPath(tp);
            n = LocalBrowseTest.child(n, "/" + name);
            tp = new TreePath(n.getPath());
        }
        tree.setSelectionPath(tp);
    }

    private int row(String name) {
        for (int r = 0; r < model.getRowCount(); r++)
            if (model.getValueAt(r, 1).equals(name)) return r;
        throw new AssertionError(name + " not listed");
    }

    /** A click in the first column of the named row. */
    private void click(String name) {
        table.editCellAt(row(name), 0);
        ((JButton)table.getEditorComponent()).doClick();
    }

    private int state(String name) {
        return ((FSSelectionState)model.getValueAt(row(name), 0)).getState();
    }

    private String selected() {
        ArrayList s = tree.getSelectedElements();
        return s.get(0) + " " + s.get(1) + " " + s.get(2);
    }

    private String p(String name) {
        return new File(top, name).getPath();
    }

    /** An empty file as the selection lists it. */
    private String file(String name) {
        return p(name) + ", " + new File(p(name)).lastModified() + ", 0";
    }

    @Test
    public void selectFolderThenExcludeAndIncludeAFile() {
        open("A");
        open("");
        click("A");
        assertEquals(1, state("A"));
        assertEquals(0, state("f.txt"));
        open("A");
        assertEquals(1, state("B"));
        assertEquals(4, state("a.txt"));
        assertEquals("[" + p("A") + ", 0, -1] [] []", selected());

        click("a.txt");
        assertEquals(3, state("a.txt"));
        assertEquals("[" + p("A") + ", 0, -1] [] [" + file("A/a.txt") + "]", selected());
        click("a.txt");
        assertEquals(4, state("a.txt"));
        assertEquals("[" + p("A") + ", 0, -1] [] []", selected());
    }

    /** Regression: the upper folder's own files stayed "selected through the parent" and were lost. */
    @Test
    public void deselectingAFolderTwoLevelsBelowASelectedFolderKeepsTheUpperFiles() {
        open("A/B");
        open("");
        click("A");
        open("A/B");
        click("C");
        assertEquals(0, state("C"));
        assertEquals(1, state("b.txt"));
        open("A");
        assertEquals(1, state("a.txt"));
        assertEquals(2, state("B"));
        assertEquals("[] [" + file("A/a.txt") + ", " + file("A/B/b.txt") + "] []", selected());

        // A click on the partly selected folder selects all of it again
        open("");
        assertEquals(2, state("A"));
        click("A");
        assertEquals(1, state("A"));
        assertEquals("[" + p("A") + ", 0, -1] [] []", selected());
    }

    /** Select all and Clear selection of the Backup tab. */
    @Test
    public void selectAllThenClearSelection() {
        open("");
        model.selectAll();
        assertEquals(1, state("A"));
        assertEquals(4, state("f.txt"));
        assertEquals("[" + top.getPath() + ", 0, -1] [] []", selected());
        model.clearAll();
        assertEquals(0, state("A"));
        assertEquals(0, state("f.txt"));
        assertEquals("[] [] []", selected());
    }
}
