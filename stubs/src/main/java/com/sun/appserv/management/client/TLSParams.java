/*
 * Stand-in for the application server admin API class of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.client;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.X509TrustManager;

/** Trust manager and handshake listener for a TLS connection to the domain. */
public class TLSParams {
    private final X509TrustManager trustManager;
    private final HandshakeCompletedListener listener;

    public TLSParams(X509TrustManager trustManager, HandshakeCompletedListener listener) {
        this.trustManager = trustManager;
        this.listener = listener;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    public HandshakeCompletedListener getHandshakeCompletedListener() {
        return listener;
    }
}
