package com.raltebex.filestore;

import com.raltebex.filestore.client.FileStore;
import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.server.BackupServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * The backup server stand-in of stubs/, started once for the tests on a free port of this
 * machine with the key material that the build makes in target/test-keys, and client
 * configurations pointed at it.
 */
public class TestServer {

    public static final String PASSWORD = "secret";

    private static String serverName = null;
    private static File storage = null;

    /** Starts the server once; returns its host:port. */
    public static synchronized String start() throws Exception {
        if (serverName == null) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            storage = Files.createTempDirectory("fs-server").toFile();
            String keys = keys().getPath();
            BackupServer.main(new String[] { Integer.toString(port), storage.getPath(), PASSWORD, "500",
                keys + "/server.p12", "changeit", keys + "/server-trust.p12", "changeit" });
            serverName = "localhost:" + port;
        }
        return serverName;
    }

    /** Where the server keeps what it is sent. */
    public static File storage() { return storage; }

    /** The folder of make-keys.sh's key stores. */
    public static File keys() { return new File(System.getProperty("test.keys")); }

    /**
     * A client configuration as the program initialises it, pointed at the server, with host
     * name "testhost", the account password, and log, backup-set and work folders under dir.
     */
    public static FileStoreConfig config(File dir) throws Exception {
        FileStore.reseller = "raltebex";
        FileStoreConfig config = new FileStoreConfig();
        config.initialise();
        config.setProperty("serverName", start());
        config.setProperty("hostName", "testhost");
        config.setProperty("clientAuthMechanism", "password");
        config.setProperty("clientAuthPassword", PASSWORD);
        config.setProperty("logDirectory", new File(dir, "logs").getPath());
        config.setProperty("backupSetDirectory", new File(dir, "sets").getPath());
        config.setProperty("workDirectory", dir.getPath());
        new File(dir, "logs").mkdirs();
        new File(dir, "sets").mkdirs();
        return config;
    }
}
