/*
 * Tests a password-protected backup of a ticked folder to a local media folder, and recovery from
 * it. setUp builds an engine over the test server configuration, writes two seeded random files
 * into docs, and backs docs up to media with the password "pass1". Each test then reads only from
 * that media copy. Recovered files land under a folder named from the engine's date stamp plus the
 * source path, which recovered rebuilds. The second test hooks the package logger to catch a
 * wrong-password failure, and shows that a pending thread interrupt cancels a recovery.
 */
package com.raltebex.filestore.client;

import static com.raltebex.filestore.client.ServerBackupTest.select;
import static com.raltebex.filestore.client.ServerBackupTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.util.FileProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Backup of a selected folder to local media, compressed and encrypted with a
 * password, and recovery from it, as the GUI's media workers call FileStoreEngine.
 */
public class LocalMediaTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileStoreEngine engine;
    private File docs;
    private File media;

    @Before
    public void setUp() throws Exception {
        FileStoreConfig config = TestServer.config(tmp.newFolder("client"));
        engine = new FileStoreEngine(config);
        docs = tmp.newFolder("docs");
        // Files of 20000 and 3000 bytes from seeds 1 and 2, so their contents differ and a file
        // recovered to the wrong place fails the byte comparison.
        write(new File(docs, "a.txt"), 20000, 1);
        write(new File(docs, "sub/b.txt"), 3000, 2);
        media = tmp.newFolder("media");
        // Mode 1 with a media path and password, where the server tests pass 0 and nulls, writes
        // the backup to media; the tree has only docs ticked, with time 0.
        assertEquals("Backup completed with no errors.", engine.doBackup(1, media.getPath(), "pass1",
            select(config, true, new FileProperties(docs.getPath(), 0L))));
    }

    private byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    private File recovered(File target, String path) {
        // The path is appended without a separator, so it must start with one: "/x/docs/a.txt"
        // gives target/raltebex_recovery_<stamp>/x/docs/a.txt.
        return new File(target, "raltebex_recovery_" + engine.getDateStamp() + path);
    }

    @Test
    public void backupToMediaThenRecoveryFromTheMediaAndFromTheBackedUpFolder() throws Exception {
        // The media copy mirrors the absolute source path under media; differing bytes show a.txt
        // is not stored as the original bytes.
        File encrypted = new File(media, docs.getPath() + "/a.txt");
        assertTrue(encrypted.exists());
        assertFalse(Arrays.equals(read(new File(docs, "a.txt")), read(encrypted)));

        File target = tmp.newFolder("target");
        // Recovering from the media root with a null selection restores both files, keeping their
        // full source paths below the recovery folder.
        assertEquals("Recovery completed with no errors.",
            engine.doRecovery(1, target.getPath(), media.getPath(), "pass1", null));
        assertArrayEquals(read(new File(docs, "a.txt")), read(recovered(target, docs.getPath() + "/a.txt")));
        assertArrayEquals(read(new File(docs, "sub/b.txt")), read(recovered(target, docs.getPath() + "/sub/b.txt")));

        // The source is the backed-up folder itself: its own files lie directly in it
        File target2 = tmp.newFolder("target2");
        assertEquals("Recovery completed with no errors.",
            engine.doRecovery(1, target2.getPath(), new File(media, docs.getPath()).getPath(), "pass1", null));
        // With media/docs-path as the source, paths are taken relative to it, so a.txt lands
        // directly in the recovery folder.
        assertArrayEquals(read(new File(docs, "a.txt")), read(recovered(target2, "/a.txt")));
        assertArrayEquals(read(new File(docs, "sub/b.txt")), read(recovered(target2, "/sub/b.txt")));
    }

    @Test
    public void recoveryWithAWrongPasswordFailsAndACancelledOneStops() throws Exception {
        // Collects logged messages, because the returned result does not name the file that
        // failed.
        final List<String> log = new ArrayList<String>();
        Handler h = new Handler() {
            public void publish(LogRecord r) { log.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // Added on the package's parent logger, so records from child loggers that pass to parent
        // handlers reach it.
        Logger.getLogger("com.raltebex.filestore").addHandler(h);
        try {
            File source = new File(media, docs.getPath());
            assertEquals("Unrecoverable failure - please re-run recovery.",
                engine.doRecovery(1, tmp.newFolder("target").getPath(), source.getPath(), "wrong", null));
            // The collected log is the assertion message, so a failure shows what was actually
            // logged.
            assertTrue(log.toString(), log.toString().contains("Error decrypting/uncompressing file: " + source.getPath()));

            // The cancel button interrupts the worker thread: the recovery ends as cancelled
            String target = tmp.newFolder("target2").getPath();
            // The flag is set on this same thread before the call, so doRecovery sees it as a
            // cancel press.
            Thread.currentThread().interrupt();
            assertEquals("Recovery cancelled.", engine.doRecovery(1, target, source.getPath(), "pass1", null));
        } finally {
            // Removed in finally so later tests' records don't collect in this list.
            Logger.getLogger("com.raltebex.filestore").removeHandler(h);
        }
    }
}
