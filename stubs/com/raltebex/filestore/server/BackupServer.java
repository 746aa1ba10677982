/*
 * Answers HTTPS POSTs under /Filestore/ whose bodies are gzip-compressed. handle first checks that
 * the hostName header names a folder directly under storage, and that the request carries the
 * password header or a client certificate. It then passes the request to serve, which picks the
 * action by endpoint name. Each reply is a serialized object in a gzip stream; an unknown endpoint
 * gets 404, and a refused or failed request gets Boolean.FALSE. Uploaded and rebuilt files are
 * written to a temporary file first and kept only when their length and checksum match the
 * headers. The compare endpoints return flag lists, move entries the client no longer has into
 * dated archive folders, and delete archive folders older than the retention header.
 */
package com.raltebex.filestore.server;

import com.raltebex.filestore.util.FSLogRecord;
import com.raltebex.filestore.util.FileList;
import com.raltebex.filestore.util.FileProperties;
import com.raltebex.filestore.util.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import org.metastatic.rsync.Rdiff;

/**
 * Stand-in for the backup server: serves the backup protocol that the client classes use, over HTTPS
 * (POST https://host:port/Filestore/Endpoint) and stores what it is sent.
 *
 * Start (keys from stubs/make-keys.sh):
 *   java -cp CLASSES com.raltebex.filestore.server.BackupServer port storageDir accountPassword
 *        usageLimitMB serverKeyStore keyStorePassword [trustStore trustStorePassword]
 * A request is authenticated by the clientAuthPassword header equal to accountPassword, or by a
 * client certificate that trustStore trusts (checked in the TLS handshake). Files are kept under
 * storageDir/hostName by the client's full paths; log records in storageDir/hostName.records.
 */
public class BackupServer implements HttpHandler {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final File storage;
    private final String password;
    private final long limitMB;

    BackupServer(File storage, String password, long limitMB) {
        this.storage = storage;
        this.password = password;
        this.limitMB = limitMB;
    }

    public static void main(String[] args) throws Exception {
        File storage = new File(args[1]).getAbsoluteFile();
        storage.mkdirs();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(args[4]), args[5].toCharArray()), args[5].toCharArray());
        // Without a trust store no client certificate is trusted
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        if (args.length > 7) trusted = KeyStore.getInstance(new File(args[6]), args[7].toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/Filestore/", new BackupServer(storage, args[2], Long.parseLong(args[3])));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Backup server stand-in on port " + args[0] + ", storage " + storage);
    }

    public void handle(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring("/Filestore/".length());
        Object reply;
        try {
            InputStream body = new GZIPInputStream(ex.getRequestBody());
            File hostDir = entry(storage, header(ex, "hostName"));
            if (!hostDir.getParentFile().equals(storage) || !authenticated(ex)) {
                body.transferTo(OutputStream.nullOutputStream());
                reply = Boolean.FALSE;
            } else {
                hostDir.mkdirs();
                reply = serve(endpoint, ex, hostDir, body);
            }
        } catch (Exception e) {
            System.out.println(endpoint + ": " + e);
            reply = Boolean.FALSE;
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, 0);
        GZIPOutputStream gz = new GZIPOutputStream(ex.getResponseBody());
        ObjectOutputStream out = new ObjectOutputStream(gz);
        if (reply instanceof File) {
            // DownloadFile: length and checksum, then the raw bytes in the same gzip stream
            File f = (File) reply;
            out.writeObject(Long.valueOf(f.length()));
            out.writeObject(Long.valueOf(FileUtils.calcChecksum(f)));
            out.flush();
            Files.copy(f.toPath(), gz);
        } else {
            out.writeObject(reply);
        }
        out.close();
        ex.close();
    }

    private Object serve(String endpoint, HttpExchange ex, File hostDir, InputStream body) throws Exception {
        String rootDir = header(ex, "backupRootDir");
        switch (endpoint) {
        case "CompareDirs": {
            Object o = new ObjectInputStream(body).readObject();
            if (o instanceof FileList) return compareDirs(hostDir, rootDir, (FileList) o, ex);
            return list(entry(hostDir, (String) o), "true".equals(header(ex, "childrenOnly")));
        }
        case "CompareFiles":
            return compareFiles(hostDir, rootDir, (FileList) new ObjectInputStream(body).readObject(), ex);
        case "UploadFile": {
            File f = entry(hostDir, header(ex, "filename"));
            File tmp = File.createTempFile("upload", ".tmp", storage);
            Files.copy(body, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return store(tmp, f, header(ex, "lastmodified"), ex);
        }
        case "RequestSignature": {
            File f = entry(hostDir, (String) new ObjectInputStream(body).readObject());
            if (!f.isFile()) return Boolean.FALSE;
            try (InputStream in = new FileInputStream(f)) {
                return new Rdiff().makeSignatures(in);
            }
        }
        case "ApplyDelta": {
            List deltas = (List) new ObjectInputStream(body).readObject();
            File f = entry(hostDir, header(ex, "filename"));
            if (!f.isFile()) return Boolean.FALSE;
            File tmp = File.createTempFile("delta", ".tmp", storage);
            try (OutputStream out = new FileOutputStream(tmp)) {
                new Rdiff().rebuildFile(f, deltas, out);
            } catch (Exception e) {
                tmp.delete();
                throw e;
            }
            return store(tmp, f, header(ex, "timestamp"), ex);
        }
        case "DownloadFile": {
            File f = entry(hostDir, (String) new ObjectInputStream(body).readObject());
            return f.isFile() ? (Object) f : Boolean.FALSE;
        }
        case "DirSize":
            body.transferTo(OutputStream.nullOutputStream());
            return Long.valueOf(size(entry(hostDir, header(ex, "sizePath"))));
        case "ServerUsage": {
            body.transferTo(OutputStream.nullOutputStream());
            ArrayList usage = new ArrayList();
            usage.add(Long.valueOf((size(storage) + (1 << 20) - 1) >> 20));
            usage.add(Long.valueOf(limitMB));
            return usage;
        }
        case "LogRecord": {
            FSLogRecord r = (FSLogRecord) new ObjectInputStream(body).readObject();
            try (FileWriter w = new FileWriter(new File(storage, hostDir.getName() + ".records"), true)) {
                w.write(r.getArrayList() + "\n");
            }
            return Boolean.TRUE;
        }
        default:
            return null;
        }
    }

    /** Password header, or a client certificate, which the trust store has already checked in the handshake. */
    private boolean authenticated(HttpExchange ex) throws IOException {
        if (password.equals(header(ex, "clientAuthPassword"))) return true;
        try {
            return ((HttpsExchange) ex).getSSLSession().getPeerCertificates().length > 0;
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? null : URLDecoder.decode(v, StandardCharsets.UTF_8);
    }

    /** The stored entry for a client path, which must lie under base. */
    private static File entry(File base, String path) throws IOException {
        File f = new File(base, FileProperties.convertToUnix(path)).toPath().normalize().toFile();
        if (!f.toPath().startsWith(base.toPath())) throw new IOException("Path outside storage: " + path);
        return f;
    }

    /** A client's full path for a name relative to dir ("/sub"), in the form the flags carry. */
    private static String full(String dir, String rel) {
        String d = FileProperties.convertToUnix(dir);
        return (d.endsWith("/") ? d.substring(0, d.length() - 1) : d) + rel;
    }

    private ArrayList compareDirs(File hostDir, String rootDir, FileList dirs, HttpExchange ex) throws IOException {
        File root = entry(hostDir, rootDir);
        root.mkdirs();
        ArrayList flags = new ArrayList();
        Set listed = new HashSet();
        for (Object o : dirs) {
            String name = ((FileProperties) o).getUnixFileName();
            File d = entry(root, name);
            listed.add(name);
            flags.add(d.isDirectory() ? "Y" : d.mkdirs() ? "C" : "N");
        }
        if ("false".equals(header(ex, "compareRootOnly"))) archiveDirs(root, "", listed, rootDir, flags);
        purge(root, rootDir, header(ex, "archiveRetention"), flags);
        for (Object o : listed) purge(entry(root, (String) o), full(rootDir, (String) o), header(ex, "archiveRetention"), flags);
        return flags;
    }

    /** Archives the stored directories below dir that the client no longer has. */
    private void archiveDirs(File dir, String rel, Set listed, String rootDir, List flags) throws IOException {
        for (File c : children(dir)) {
            if (!c.isDirectory() || c.getName().startsWith("archive,")) continue;
            String r = rel + "/" + c.getName();
            if (listed.contains(r)) archiveDirs(c, r, listed, rootDir, flags);
            else if (archive(c)) flags.add("A " + full(rootDir, r));
        }
    }

    private ArrayList compareFiles(File hostDir, String dirName, FileList files, HttpExchange ex) throws IOException {
        File dir = entry(hostDir, dirName);
        ArrayList flags = new ArrayList();
        Set names = new HashSet();
        for (Object o : files) {
            FileProperties fp = (FileProperties) o;
            File f = entry(dir, fp.getFileName());
            names.add(f.getName());
            flags.add(!f.isFile() ? "N" : f.lastModified() == fp.getLastModified() && f.length() == fp.getLength() ? "Y" : "M");
        }
        if ("false".equals(header(ex, "compareRootOnly"))) {
            for (File c : children(dir)) {
                if (c.isFile() && !names.contains(c.getName()) && archive(c)) flags.add("A " + full(dirName, "/" + c.getName()));
            }
        }
        purge(dir, dirName, header(ex, "archiveRetention"), flags);
        return flags;
    }

    /** Moves an entry into the archive folder of today beside it. */
    private static boolean archive(File f) throws IOException {
        File dir = new File(f.getParentFile(), "archive," + LocalDate.now().format(DAY));
        dir.mkdirs();
        File target = new File(dir, f.getName());
        if (target.exists()) delete(target);
        return f.renameTo(target);
    }

    /** Deletes the archive folders in dir older than retention days. */
    private static void purge(File dir, String dirName, String retention, List flags) throws IOException {
        if (retention == null || !retention.matches("\\d+")) return;
        String oldest = LocalDate.now().minusDays(Integer.parseInt(retention)).format(DAY);
        for (File c : children(dir)) {
            String name = c.getName();
            if (c.isDirectory() && name.matches("archive,\\d{8}") && name.substring(8).compareTo(oldest) < 0) {
                delete(c);
                flags.add("D " + full(dirName, "/" + name));
            }
        }
    }

    /** The listing of a stored directory: [dirs, files], its children or everything below it. */
    private static Object list(File top, boolean childrenOnly) {
        if (!top.isDirectory()) return Boolean.FALSE;
        FileList dirs = new FileList();
        FileList files = new FileList();
        LinkedList queue = new LinkedList();
        queue.add("");
        while (!queue.isEmpty()) {
            String rel = (String) queue.removeFirst();
            for (File c : children(new File(top, rel))) {
                String name = rel + "/" + c.getName();
                if (c.isDirectory()) {
                    dirs.add(new FileProperties(name, c.lastModified()));
                    if (!childrenOnly) queue.add(name);
                } else {
                    files.add(new FileProperties(name, c.lastModified(), c.length()));
                }
            }
        }
        ArrayList a = new ArrayList();
        a.add(dirs);
        a.add(files);
        return a;
    }

    /** Keeps an uploaded or rebuilt file when its length and checksum are the client's. */
    private static Boolean store(File tmp, File target, String lastModified, HttpExchange ex) throws IOException {
        try {
            if (tmp.length() != Long.parseLong(header(ex, "filelength"))
                    || FileUtils.calcChecksum(tmp) != Long.parseLong(header(ex, "checksum"))) return Boolean.FALSE;
            target.getParentFile().mkdirs();
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            target.setLastModified(Long.parseLong(lastModified));
            return Boolean.TRUE;
        } finally {
            tmp.delete();
        }
    }

    private static File[] children(File dir) {
        File[] c = dir.listFiles();
        if (c == null) return new File[0];
        Arrays.sort(c);
        return c;
    }

    private static long size(File f) {
        long n = f.isFile() ? f.length() : 0;
        for (File c : children(f)) n += size(c);
        return n;
    }

    private static void delete(File f) throws IOException {
        for (File c : children(f)) delete(c);
        Files.delete(f.toPath());
    }
}
