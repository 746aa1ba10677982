/*
 * Tests backup set files and the dialog that picks sets for the automated backup. A tree's
 * selection, saved under a name, is reloaded into a new tree with the same selected elements.
 * BackupSetFilter accepts folders and files whose extension is "set" in any case. The Select
 * Backup Sets dialog, driven on the event thread through GuiDriver, lists only .set files and
 * saves the rows that are ticked when OK is pressed. setUp takes the set folder from the test
 * configuration's backupSetDirectory.
 */
package com.raltebex.filestore.gui;

import static com.raltebex.filestore.GuiDriver.click;
import static com.raltebex.filestore.GuiDriver.edt;
import static com.raltebex.filestore.GuiDriver.find;
import static com.raltebex.filestore.GuiDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltebex.filestore.GuiDriver;
import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.client.FileStoreEngine;
import com.raltebex.filestore.util.FileProperties;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A selection kept as a backup set file, and the backup sets ticked for the
 * automated backup in the Select Backup Sets dialog.
 */
public class BackupSetTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileStoreConfig config;
    private File sets;

    @Before
    public void setUp() throws Exception {
        config = TestServer.config(tmp.newFolder("client"));
        // Both saveBackupSet and loadBackupSet take bare names, which this folder resolves, as the
        // filter checks on x.set show.
        sets = new File(config.getProperty("backupSetDirectory"));
    }

    @Test
    public void selectionSavedAsSetIsLoadedIntoANewTree() throws Exception {
        FileSystemTree tree = new FileSystemTree(config, null, true);
        // The top level holds the root folders ("rootDirs": "/"), as a loaded tree is refreshed from them
        FileSystemNode top = tree.addObject(null, new FileProperties("/", 0L), 0, 2);
        FileSystemNode docs = tree.addObject(top, new FileProperties("/docs", 0L), 0, 1);
        tree.addObject(docs, new FileProperties("/old.txt", 5L, 10L), 0, 3);
        tree.addObject(docs, new FileProperties("/new.txt", 6L, 20L), 1, 4);
        tree.addObject(top, new FileProperties("/x.txt", 7L, 30L), 1, 1);
        tree.saveBackupSet("x.set");

        FileSystemTree loaded = new FileSystemTree(config, null, true);
        loaded.loadBackupSet("x.set");
        // A child's name is joined to its parent's, so /old.txt under /docs reads /docs/old.txt.
        // The two-argument constructor gives length -1, as for [/docs, 0, -1]. Files keep their
        // time and length.
        assertEquals("[[/docs, 0, -1], [/x.txt, 7, 30], [/docs/old.txt, 5, 10]]",
            loaded.getSelectedElements().toString());
        // The source tree gives the same string, so saving and loading lose nothing of the
        // selection.
        assertEquals(tree.getSelectedElements().toString(), loaded.getSelectedElements().toString());

        BackupSetFilter filter = new BackupSetFilter();
        // The filter accepts the folder itself, so it can be browsed, and x.set.
        assertTrue(filter.accept(sets));
        assertTrue(filter.accept(new File(sets, "x.set")));
        // Only the part after the last dot counts, so "old" is rejected.
        assertFalse(filter.accept(new File(sets, "x.set.old")));
        // The extension is lower-cased; a name with no dot, or whose only dot is its first
        // character, has none.
        assertEquals("set", BackupSetFilter.getExtension("Daily.SET"));
        assertNull(BackupSetFilter.getExtension("Daily"));
        assertNull(BackupSetFilter.getExtension(".set"));
    }

    @Test
    public void ticksSavedByOkAreTheSelectedSets() throws Exception {
        new File(sets, "a.set").createNewFile();
        new File(sets, "b.set").createNewFile();
        // A file without the .set extension, which the dialog must leave out: two rows, not three.
        new File(sets, "notes.txt").createNewFile();
        config.setProperty("promptForTrial", "false");
        // The window is built on the event dispatch thread, as Swing requires.
        FileStoreGUI gui = edt(() -> new FileStoreGUI(null, config, new FileStoreEngine(config), false));
        try {
            // Scheduling > Select Backup Sets... opens the modal dialog
            click(gui, "Select Backup Sets...");
            // Waits up to 10000 ms for a window that is a BackupSetDialog.
            BackupSetDialog d = (BackupSetDialog) window("backup sets dialog", 10000, w -> w instanceof BackupSetDialog);
            // Reading the rows, ticking and pressing OK happen in one event-thread call, so the
            // dialog cannot change between these steps.
            String listed = edt(() -> {
                JTable table = find(d.getContentPane(), JTable.class);
                String rows = table.getRowCount() + " " + table.getValueAt(0, 1) + " " + table.getValueAt(1, 1);
                // Editing row 1's tick cell makes its editor a JButton; clicking it ticks b.set.
                table.editCellAt(1, 0);
                ((JButton)table.getEditorComponent()).doClick();
                d.getRootPane().getDefaultButton().doClick();   // OK
                return rows;
            });
            assertEquals("2 a.set b.set", listed);
            assertFalse(d.isShowing());
            // The folder path needs a trailing separator; only b.set was ticked, so it is the only
            // name loaded.
            ArrayList selected = BackupSetDialog.loadSelectedSets(sets.getPath() + File.separator);
            assertEquals("[b.set]", selected.toString());
        } finally {
            // the window's log handler writes into its text pane: not after the window is gone
            GuiDriver.tidy();
        }
    }
}
