/*
 * Tests what a later start does with data the client saved earlier, each test using a fresh client
 * configuration in a temporary folder. The first saves a configuration and backup records, then
 * checks that a new FileStoreConfig and FileStoreEngine read them back. The second writes a backup
 * set in the old list format, leaves one conversion flag unset, and builds FileStore. It then
 * checks that the set was converted and the original kept. The third calls
 * FileFormatConversion.convertSets2 directly with a Windows client OS for a set holding a network
 * share.
 */
package com.raltebex.filestore.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.gui.FileSystemNode;
import com.raltebex.filestore.gui.FileSystemTree;
import com.raltebex.filestore.util.FileProperties;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A later start loads the saved configuration (filestore.cfg, the muffin's fallback) and
 * the backup records, and converts a backup set of the old format.
 */
public class LaterStartTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileStoreConfig config;

    @Before
    public void setUp() throws Exception {
        config = TestServer.config(tmp.newFolder("client"));
    }

    @After
    public void tearDown() {
        // Both saveConfiguration and the FileStore start write filestore.cfg in the working
        // directory, so it is removed for the next test.
        new File("filestore.cfg").delete();
    }

    @Test
    public void savedConfigurationAndBackupRecordsAreLoadedAtNextStart() throws Exception {
        config.setProperty("archiveRetention", "90");
        config.saveConfiguration();
        FileStoreEngine engine = new FileStoreEngine(config);
        // A record of path, size and flag, which prints as "[/data/a.txt, 1234, false]" after
        // reloading.
        engine.getBackupRecords().add(new FSBackupRecord("/data/a.txt", 1234L, false));
        engine.getBackupErrors().add("/data/b.txt");
        engine.saveFSBackupRecords();

        FileStoreConfig next = new FileStoreConfig();
        // false here means a saved configuration was found and loaded.
        assertFalse(next.initialise());
        assertEquals("90", next.getProperty("archiveRetention"));
        assertEquals("testhost", next.getProperty("hostName"));
        assertEquals(config.getProperty("logDirectory"), next.getProperty("logDirectory"));

        FileStoreEngine nextEngine = new FileStoreEngine(next);
        assertEquals("[/data/a.txt, 1234, false]", nextEngine.getBackupRecords().toString());
        assertEquals("[/data/b.txt]", nextEngine.getBackupErrors().toString());
    }

    /** A set of the previous format (a list of FileProperties lists) becomes a selection tree. */
    @Test
    public void oldBackupSetIsConvertedByTheNextStart() throws Exception {
        File docs = tmp.newFolder("docs");
        String file = new File(tmp.getRoot(), "other/x.txt").getPath();
        ArrayList old = new ArrayList();
        // Each old entry is the ArrayList form of a FileProperties, written into an outer list.
        old.add(new FileProperties(docs.getPath(), 0L, -1L).getArrayList());
        old.add(new FileProperties(file, 0L, 0L).getArrayList());
        File set = new File(config.getProperty("backupSetDirectory"), "old.set");
        XMLEncoder os = new XMLEncoder(new FileOutputStream(set));
        os.writeObject(old);
        os.close();
        // a client of the previous version, whose sets were not yet converted to the tree format
        config.setProperty("selectedSetsConverted", "true");
        config.setProperty("backupSetsConverted", "true");
        config.saveConfiguration();

        // Building FileStore is what performs the pending conversion; the instance itself is not
        // used.
        new FileStore();

        // The original set is kept alongside, with ".old" appended to its name.
        assertTrue(new File(set.getPath() + ".old").exists());
        FileSystemTree tree = new FileSystemTree(config, null, true);
        tree.loadBackupSet("old.set");
        ArrayList selected = tree.getSelectedElements();
        assertEquals("[" + docs.getPath() + ", 0, -1]", selected.get(0).toString());
        assertEquals("[" + file + ", 0, 0]", selected.get(1).toString());
        // After the two converted entries, the selection holds a third element that is an empty
        // list.
        assertEquals("[]", selected.get(2).toString());
    }

    /** On Windows, a set entry that is a whole network share selects the share itself. */
    @Test
    public void oldWindowsSetOfAShareSelectsTheShare() throws Exception {
        ArrayList old = new ArrayList();
        old.add(new FileProperties("//server/share", 0L, -1L).getArrayList());
        File set = new File(config.getProperty("backupSetDirectory"), "share.set");
        XMLEncoder os = new XMLEncoder(new FileOutputStream(set));
        os.writeObject(old);
        os.close();
        // Makes the conversion treat the path as a Windows one.
        config.setProperty("clientOS", "Windows XP");

        FileFormatConversion.convertSets2(config);

        XMLDecoder is = new XMLDecoder(new FileInputStream(set));
        // The converted file decodes to a list whose first element is itself a list; the node sits
        // at index 2 of that inner list.
        FileSystemNode share = (FileSystemNode) ((ArrayList) ((ArrayList) is.readObject()).get(0)).get(2);
        is.close();
        assertEquals("//server/share", share.getFileName());
        assertEquals(1, share.getSelectionState().getState());
    }
}
