package com.raltebex.filestore.generic;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import javax.net.ssl.SSLSocketFactory;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

// SKELETON: to be written for real
public class ClientAuthSocketFactory implements SecureProtocolSocketFactory {
    public ClientAuthSocketFactory(Properties config) {}
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException { return SSLSocketFactory.getDefault().createSocket(host, port, localAddress, localPort); }
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException { return createSocket(host, port, localAddress, localPort); }
    public Socket createSocket(String host, int port) throws IOException { return SSLSocketFactory.getDefault().createSocket(host, port); }
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException { return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, autoClose); }
}
