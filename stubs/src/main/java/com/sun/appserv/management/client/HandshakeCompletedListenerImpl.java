/*
 * Stand-in for the application server admin API class of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.client;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/** Keeps the last completed TLS handshake. */
public class HandshakeCompletedListenerImpl implements HandshakeCompletedListener {
    private HandshakeCompletedEvent last;

    public synchronized void handshakeCompleted(HandshakeCompletedEvent event) {
        last = event;
    }

    public synchronized HandshakeCompletedEvent getLastEvent() {
        return last;
    }
}
