package com.sun.cacao.commandstream.impl.socket;

import java.net.ServerSocket;
import java.net.Socket;

import javax.security.auth.Subject;

/**
 * The transport of a command-stream adaptor.
 */
public interface SocketHelper {

    /**
     * Create a server socket bound to hostname:port (all interfaces when
     * hostname is null).
     */
    public ServerSocket createServerSocket(String hostname, int port)
        throws Exception;

    /**
     * Create a subject describing the peer of an accepted socket.
     */
    public Subject extractSubject(Socket socket) throws Exception;
}
