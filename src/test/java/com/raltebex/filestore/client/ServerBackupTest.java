/*
 * Tests a backup of a ticked folder to the test server, then a second backup after one file
 * changes and another is deleted, then a recovery from the server. It also holds static helpers
 * that the other test classes import. write makes files of seeded random bytes. select builds a
 * FileSystemTree with the given elements ticked. stored maps a local file to the server's copy
 * under host "testhost". The test checks the server copies byte for byte, the dated archive folder
 * that receives the deleted file, and the files under the date-stamped recovery folder.
 */
package com.raltebex.filestore.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.gui.FileSystemTree;
import com.raltebex.filestore.util.FileProperties;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Backup to the server stand-in and recovery from it, through FileStoreEngine and
 * the selection of a FileSystemTree, as the GUI's backup and recovery workers call them.
 */
public class ServerBackupTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileStoreConfig config;
    private FileStoreEngine engine;
    private File docs;

    @Before
    public void setUp() throws Exception {
        config = TestServer.config(tmp.newFolder("client"));
        engine = new FileStoreEngine(config);
        docs = tmp.newFolder("docs");
        write(new File(docs, "a.txt"), 20000, 1);
        write(new File(docs, "gone.txt"), 100, 2);
        write(new File(docs, "sub/b.txt"), 3000, 3);
    }

    /** Writes length random bytes to f, making its folder. */
    public static void write(File f, int length, int seed) throws Exception {
        // mkdirs makes nested names such as sub/b.txt work; its result is ignored, so an existing
        // folder is fine.
        f.getParentFile().mkdirs();
        byte[] b = new byte[length];
        // A fixed seed gives the same bytes on every run, so a failure repeats.
        new java.util.Random(seed).nextBytes(b);
        Files.write(f.toPath(), b);
    }

    /** A tree with the given elements ticked, as the user's ticks in the first column leave it. */
    public static FileSystemTree select(FileStoreConfig config, boolean isLocal, FileProperties... fps) {
        // Built without a directory table (null), for the local or server side as isLocal says.
        FileSystemTree tree = new FileSystemTree(config, null, isLocal);
        // Each element goes at the top level (null parent) at index i, with state 1, the value the
        // Backup tab's first column sets when ticked.
        for (int i = 0; i < fps.length; i++) tree.addObject(null, fps[i], i, 1);
        return tree;
    }

    /** The server's copy of f. */
    public static File stored(File f) {
        // Appends the absolute path to "testhost" with no separator: /j/docs/a.txt gives
        // storage/testhost/j/docs/a.txt.
        return new File(TestServer.storage(), "testhost" + f.getPath());
    }

    @Test
    public void backupThenChangedBackupThenRecovery() throws Exception {
        // Mode 0 with null media and password backs up to the server.
        assertEquals("Backup completed with no errors.",
            engine.doBackup(0, null, null, select(config, true, new FileProperties(docs.getPath(), 0L))));
        assertArrayEquals(Files.readAllBytes(new File(docs, "sub/b.txt").toPath()),
            Files.readAllBytes(stored(new File(docs, "sub/b.txt")).toPath()));

        // One byte changed (sent as a delta), one file deleted (archived on the server)
        byte[] a = Files.readAllBytes(new File(docs, "a.txt").toPath());
        // Changes one byte of the 20000; this file goes to the server again as a delta.
        a[5000]++;
        Files.write(new File(docs, "a.txt").toPath(), a);
        // Moving the time 5 s ahead makes the second backup see a newer file, even if the write
        // landed within the same time granularity as the first backup.
        new File(docs, "a.txt").setLastModified(System.currentTimeMillis() + 5000);
        new File(docs, "gone.txt").delete();
        // The engine is reused, so its statistics are reset before the second run.
        engine.resetBackupStats();
        assertEquals("Backup completed with no errors.",
            engine.doBackup(0, null, null, select(config, true, new FileProperties(docs.getPath(), 0L))));
        assertArrayEquals(a, Files.readAllBytes(stored(new File(docs, "a.txt")).toPath()));
        assertFalse(stored(new File(docs, "gone.txt")).exists());
        // The archive folder is "archive," plus today's local date as yyyyMMdd, under the server
        // copy of docs.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(new File(stored(docs), "archive," + day + "/gone.txt").exists());

        File target = tmp.newFolder("target");
        // The selection comes from a server-side tree (isLocal false), because recovery reads the
        // server's copy of docs.
        assertEquals("Recovery completed with no errors.",
            engine.doRecovery(0, target.getPath(), null, null,
                select(config, false, new FileProperties(docs.getPath(), 0L))));
        // The recovery folder plus the full docs path, as the files were laid out when stored.
        File recovered = new File(target, "raltebex_recovery_" + engine.getDateStamp() + docs.getPath());
        assertArrayEquals(a, Files.readAllBytes(new File(recovered, "a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(docs, "sub/b.txt").toPath()),
            Files.readAllBytes(new File(recovered, "sub/b.txt").toPath()));
    }
}
