/*
 * Builds SSL sockets for the HTTPS connections Downloader opens by passing each of its seven
 * methods, two cipher-suite queries and five createSocket variants, straight to the JVM's default
 * SSL socket factory. It adds no behaviour of its own: cipher suites, handshakes and certificate
 * checks are whatever that default factory provides.
 */
package com.sun.patchpro.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of the tool's HTTPS connections to the update server.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
    /**
     * Fetched as each instance is created, so the sockets follow the JVM's SSL settings in force
     * at that moment.
     */
    private SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
        throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress local, int localPort)
        throws IOException {
        return factory.createSocket(host, port, local, localPort);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
        throws IOException {
        return factory.createSocket(host, port, local, localPort);
    }
}
