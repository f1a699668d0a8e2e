// Stand-in for the original maker's JMXMP connector (its TLS profile); no published build of it is used.
package stubs.jmxmp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sockets of the jmxmp stand-in. The server side listens on the bind
 * address and turns each accepted socket into a server-mode TLS socket of
 * the server's factory; the client side opens TLS sockets of the client's
 * factory to the host the client asked for. A null factory means plain
 * sockets (no TLS profile).
 */
class TlsSockets implements RMIClientSocketFactory, RMIServerSocketFactory,
    Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The client's sockets while it looks up and connects: the stubs it
     * receives then use its TLS set-up and host.
     */
    static final ThreadLocal<TlsSockets> CLIENT = new ThreadLocal<>();

    private final boolean tls;
    private transient SSLSocketFactory factory;
    private transient String host;
    private transient InetAddress bindAddress;

    /** The port the server socket was bound to. */
    transient int port;

    TlsSockets(SSLSocketFactory factory, String host, InetAddress bindAddress) {
        this.tls = factory != null;
        this.factory = factory;
        this.host = host;
        this.bindAddress = bindAddress;
    }

    public Socket createSocket(String stubHost, int p) throws IOException {
        String target = host != null ? host : stubHost;
        return tls ? factory.createSocket(target, p) : new Socket(target, p);
    }

    public ServerSocket createServerSocket(int p) throws IOException {
        ServerSocket server = new ServerSocket(p, 50, bindAddress) {
            public Socket accept() throws IOException {
                Socket s = super.accept();
                if (!tls) {
                    return s;
                }
                SSLSocket ssl = (SSLSocket) factory.createSocket(s,
                    s.getInetAddress().getHostAddress(), s.getPort(), true);
                ssl.setUseClientMode(false);
                return ssl;
            }
        };
        port = server.getLocalPort();
        return server;
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        TlsSockets client = CLIENT.get();
        if (client != null) {
            factory = client.factory;
            host = client.host;
        } else {
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }
}
