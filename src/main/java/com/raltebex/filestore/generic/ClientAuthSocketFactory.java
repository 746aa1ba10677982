package com.raltebex.filestore.generic;

import com.raltebex.filestore.exceptions.ClientAuthException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets to the backup server. With clientAuthMechanism "certificate" the key store at
 * clientCertKeyStore, opened with clientCertPassword, supplies the client certificate for the TLS
 * handshake; otherwise no client key is offered and the password travels in the
 * clientAuthPassword header. The server is trusted through the JVM's default trust store.
 */
public class ClientAuthSocketFactory implements SecureProtocolSocketFactory {

    private Properties config = null;

    public ClientAuthSocketFactory(Properties config) {
        this.config = config;
    }

    /**
     * Builds the socket factory from the configuration as it stands when a socket is made, so a
     * change on the Security page takes effect with the next connection.
     */
    private SSLSocketFactory getSSLSocketFactory() throws IOException {
        String keyStore = config.getProperty("clientCertKeyStore");
        if (!"certificate".equals(config.getProperty("clientAuthMechanism"))
            || keyStore == null || keyStore.length() == 0) {
            return (SSLSocketFactory)SSLSocketFactory.getDefault();
        }
        FileInputStream fis = null;
        try {
            String pass = config.getProperty("clientCertPassword");
            char[] password = (pass == null) ? new char[0] : pass.toCharArray();
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            fis = new FileInputStream(keyStore);
            ks.load(fis, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException | IOException e) {
            throw new IOException(new ClientAuthException(e));
        } finally {
            try { if (fis != null) fis.close(); } catch (IOException e) {}
        }
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
        throws IOException {
        return getSSLSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * Honours the connection timeout of the parameters; 0 means none.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
        HttpConnectionParams params) throws IOException {
        int timeout = (params == null) ? 0 : params.getConnectionTimeout();
        if (timeout == 0) return createSocket(host, port, localAddress, localPort);
        Socket socket = getSSLSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return getSSLSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException {
        return getSSLSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
