package com.raltebex.filestore.client;

import static com.raltebex.filestore.client.ServerBackupTest.select;
import static com.raltebex.filestore.client.ServerBackupTest.stored;
import static com.raltebex.filestore.client.ServerBackupTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.exceptions.RecoverableException;
import com.raltebex.filestore.gui.FSStatusLabel;
import com.raltebex.filestore.util.FileProperties;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cancelling, recovering one file, certificate authentication, and the error paths of backup and recovery against the backup
 * server stand-in, through FileStoreEngine as the GUI's workers call it.
 */
public class ServerJobsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileStoreConfig config;
    private FileStoreEngine engine;
    private File docs;

    @Before
    public void setUp() throws Exception {
        config = TestServer.config(tmp.newFolder("client"));
        engine = new FileStoreEngine(config);
        docs = tmp.newFolder("docs");
        write(new File(docs, "a.txt"), 5000, 1);
        write(new File(docs, "sub/b.txt"), 3000, 2);
    }

    @After
    public void clearInterrupt() {
        Thread.interrupted();
    }

    String backup() {
        engine.resetBackupStats();
        return (String) engine.doBackup(0, null, null, select(config, true, new FileProperties(docs.getPath(), 0L)));
    }

    /** The cancel button interrupts the worker thread while it runs. */
    @Test
    public void cancelRunningBackupAndRecovery() throws Exception {
        // Pressed once the directories have been compared on the server, before any file is sent
        engine.setStatusLabel(new FSStatusLabel() {
            public void incrementDir() { Thread.currentThread().interrupt(); }
        });
        assertEquals("Backup cancelled.", backup());
        assertTrue(stored(new File(docs, "sub")).isDirectory());
        assertFalse(stored(new File(docs, "sub/b.txt")).exists());
        assertFalse(stored(new File(docs, "a.txt")).exists());

        engine.setStatusLabel(null);
        assertEquals("Backup completed with no errors.", backup());
        File target = tmp.newFolder("target");
        Thread.currentThread().interrupt();
        assertEquals("Recovery cancelled.", engine.doRecovery(0, target.getPath(), null, null,
            select(config, false, new FileProperties(docs.getPath(), 0L))));
        assertEquals(0, target.list().length);
    }

    /** Recovery of one selected file; a selected name leading out of the recovery folder is refused. */
    @Test
    public void recoverOneFileAndRefuseOneOutsideTheRecoveryFolder() throws Exception {
        assertEquals("Backup completed with no errors.", backup());
        File a = new File(docs, "a.txt");
        // The server resolves this name to its copy of a.txt; locally it leads to target/testhost
        String escape = "/../testhost" + a.getPath();
        File target = tmp.newFolder("target");
        assertEquals("Recovery completed with errors - please check log.",
            engine.doRecovery(0, target.getPath(), null, null, select(config, false,
                new FileProperties(a.getPath(), a.lastModified(), a.length()),
                new FileProperties(escape, a.lastModified(), a.length()))));
        File recovered = new File(target, "raltebex_recovery_" + engine.getDateStamp() + a.getPath());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(recovered.toPath()));
        assertFalse(new File(target, "testhost").exists());
    }

    /** A trusted client certificate authenticates; no valid password nor certificate is refused. */
    @Test
    public void authenticationByCertificateOrRefused() throws Exception {
        config.setProperty("clientAuthPassword", "wrong");
        assertEquals("Backup completed with errors - please check log.", backup());
        assertFalse(stored(docs).exists());

        config.setProperty("clientAuthMechanism", "certificate");
        config.setProperty("clientCertKeyStore", new File(TestServer.keys(), "client.p12").getPath());
        config.setProperty("clientCertPassword", "wrong");
        assertEquals("Backup completed with errors - please check log.", backup());
        assertFalse(stored(docs).exists());

        config.setProperty("clientCertPassword", "changeit");
        assertEquals("Backup completed with no errors.", backup());
        assertArrayEquals(Files.readAllBytes(new File(docs, "sub/b.txt").toPath()),
            Files.readAllBytes(stored(new File(docs, "sub/b.txt")).toPath()));
    }

    /** No host name, or no server listening: a backup or recovery reports it rather than success. */
    @Test
    public void backupWithoutHostNameOrServerIsNotReportedAsDone() throws Exception {
        config.setProperty("hostName", "");
        assertEquals("Backup failed: host name not specified.", backup());

        config.setProperty("hostName", "testhost");
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        config.setProperty("serverName", "localhost:" + port);
        engine = new FileStoreEngine(config);
        assertEquals("Backup completed with errors - please check log.", backup());
        assertEquals("Recovery completed with errors - please check log.", engine.doRecovery(0,
            tmp.newFolder("target").getPath(), null, null, select(config, false, new FileProperties(docs.getPath(), 0L))));
    }

    /** An upload whose length and checksum the server does not get is answered FALSE. */
    @Test
    public void uploadNotMatchingItsChecksumFails() throws Exception {
        File a = new File(docs, "a.txt") {
            public long length() { return super.length() + 1; }
        };
        try {
            HttpUploadFile.transaction(a, "https://" + config.getProperty("serverName")
                + "/Filestore/UploadFile", config);
            fail("upload accepted");
        } catch (RecoverableException e) {
            assertEquals("Failure status returned from servlet", e.getMessage());
        }
        assertFalse(stored(a).exists());
    }
}
