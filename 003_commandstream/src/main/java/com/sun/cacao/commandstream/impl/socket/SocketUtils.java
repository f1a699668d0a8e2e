package com.sun.cacao.commandstream.impl.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Socket helper methods.
 */
public class SocketUtils {

    /**
     * Bind an unbound server socket to hostname:port, or to port on all
     * interfaces when hostname is null.
     */
    public static void bindServerSocket(ServerSocket socket, String hostname,
                                        int port)
        throws IOException {
        socket.bind((hostname == null) ? new InetSocketAddress(port)
                    : new InetSocketAddress(hostname, port));
    }
}
