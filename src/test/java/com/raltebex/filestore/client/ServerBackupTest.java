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
 * Jobs 5 and 9: backup to the server stand-in and recovery from it, through FileStoreEngine and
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
        new File(docs, "sub").mkdir();
        write(new File(docs, "sub/b.txt"), 3000, 3);
    }

    static void write(File f, int length, int seed) throws Exception {
        byte[] b = new byte[length];
        new java.util.Random(seed).nextBytes(b);
        Files.write(f.toPath(), b);
    }

    /** A tree with one selected element, as the user's tick in the first column leaves it. */
    FileSystemTree select(boolean isLocal, String path, boolean isDirectory) {
        FileSystemTree tree = new FileSystemTree(config, null, isLocal);
        File f = new File(path);
        tree.addObject(null, isDirectory ? new FileProperties(path, 0L)
            : new FileProperties(path, f.lastModified(), f.length()), 0, 1);
        return tree;
    }

    File stored(File f) {
        return new File(TestServer.storage(), "testhost" + f.getPath());
    }

    @Test
    public void backupThenChangedBackupThenRecovery() throws Exception {
        assertEquals("Backup completed with no errors.",
            engine.doBackup(0, null, null, select(true, docs.getPath(), true)));
        assertArrayEquals(Files.readAllBytes(new File(docs, "sub/b.txt").toPath()),
            Files.readAllBytes(stored(new File(docs, "sub/b.txt")).toPath()));

        // One byte changed (sent as a delta), one file deleted (archived on the server)
        byte[] a = Files.readAllBytes(new File(docs, "a.txt").toPath());
        a[5000]++;
        Files.write(new File(docs, "a.txt").toPath(), a);
        new File(docs, "a.txt").setLastModified(System.currentTimeMillis() + 5000);
        new File(docs, "gone.txt").delete();
        engine.resetBackupStats();
        assertEquals("Backup completed with no errors.",
            engine.doBackup(0, null, null, select(true, docs.getPath(), true)));
        assertArrayEquals(a, Files.readAllBytes(stored(new File(docs, "a.txt")).toPath()));
        assertFalse(stored(new File(docs, "gone.txt")).exists());
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(new File(stored(docs), "archive," + day + "/gone.txt").exists());

        File target = tmp.newFolder("target");
        assertEquals("Recovery completed with no errors.",
            engine.doRecovery(0, target.getPath(), null, null, select(false, docs.getPath(), true)));
        File recovered = new File(target, "raltebex_recovery_" + engine.getDateStamp() + docs.getPath());
        assertArrayEquals(a, Files.readAllBytes(new File(recovered, "a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(docs, "sub/b.txt").toPath()),
            Files.readAllBytes(new File(recovered, "sub/b.txt").toPath()));
    }
}
