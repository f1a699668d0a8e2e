package com.sun.cacao.commandstream.impl.socket;

import com.sun.cacao.agent.JmxClient;
import com.sun.cacao.agent.auth.ConnectionIdentifier;
import com.sun.cacao.agent.impl.JmxAgent;
import com.sun.cacao.common.utils.impl.ContainerUtils;
import com.sun.cacao.container.impl.ContainerPrivate;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

public class TLSSocketHelper implements SocketHelper {
    private static Logger logger = Logger.getLogger("com.sun.cacao.commandstream.socket");
    private ServerSocketFactory serverSocketFactory = null;

    /**
     * Create and initialize a TLS server socket.
     *
     *
     * @param hostname host name or address to bind to, or null to listen on all interfaces
     * @param port     port number
     *
     * @return SSLServerSocket bound to hostname:port, or to port on all interfaces when hostname is null.
     *
     * @throws Exception if the socket cannot be created or configured
     *
     */
    @Override
    public synchronized ServerSocket createServerSocket(String hostname, int port) throws Exception {
        // The factory is built once, on the first call, and reused afterwards, so the key and
        // trust managers read here stay fixed for every later socket. The method is synchronized
        // so that two first callers cannot both build it.
        if (serverSocketFactory == null) {
            // get a KeyManagerFactory and the trust managers
            KeyManagerFactory kmf = JmxAgent.getKeyManagerFactory();

            SSLContext ctx = ContainerUtils.getSSLContext(null);
            SecureRandom sr = new SecureRandom();
            // Drawing one value makes the generator seed itself now rather than during the first
            // handshake.
            sr.nextInt();

            ctx.init(kmf.getKeyManagers(), JmxAgent.getTrustManagers(), sr);

            serverSocketFactory = ctx.getServerSocketFactory();
        }

        SSLServerSocket sslServerSocket = null;

        try {
            // try a maximum of advanced configuration of the server socket:
            // enable re-use when configured, set a pre-defined cipher suite, define
            // accepted protocols, bind socket to local address.
            sslServerSocket = (SSLServerSocket) serverSocketFactory.createServerSocket();
            String reuseAddrProperty = JmxClient.getStringParameter(null,
                                                                    "com.sun.cacao.connectors.reuse.address");
            if (reuseAddrProperty != null &&
                    reuseAddrProperty.length() > 0) {
                // new Boolean(String) is true only for "true" in any letter case, so any other
                // non-empty value turns address reuse off. This is set before the bind below
                // because reuse must be set before binding to take effect.
                sslServerSocket.setReuseAddress((new Boolean(reuseAddrProperty)).booleanValue());
            }
            String[] enabledCipherSuitesList = ContainerUtils.getCipherList(true);
            sslServerSocket.setEnabledCipherSuites(enabledCipherSuitesList);
            String[] expectedProtocols = ContainerUtils.getTlsSupportedProtocols(null);

            // The returned array is the actual set of protocols supported.
            // A subset of this only will be selected for the given socket
            String[] supportedProtocols = sslServerSocket.getSupportedProtocols();
            // Keeps the configured protocols that this JVM supports, in configured order and with
            // the configured spelling. The match ignores case. If none match, the array passed on
            // is empty.
            ArrayList<String> valid = new ArrayList<String>();
            for (String protocol : expectedProtocols) {
                for (String supported : supportedProtocols) {
                    if (supported.equalsIgnoreCase(protocol)) {
                        valid.add (protocol);
                        break;
                    }
                }
            }

            sslServerSocket.setEnabledProtocols(valid.toArray(new String[valid.size()]));
            // The bind comes last so that every setting above is in place first. A failure here
            // also leads to the fallback path below.
            SocketUtils.bindServerSocket(sslServerSocket, hostname, port);
        } catch (Throwable th) {
            // not all functionnality could be possibly configured: either the
            // underlying implementation only partially implements SSLServerSocketFactory,
            // or it does not fully implements SSLServerSocket.
            // In this case we revert to a more basic approach which is to use
            // the services of SSLServerSocketFactory to get a server socket
            // with all of its default settings.
            // calling factory .createServerSocket() will automatically bind the socket to
            // the proper interface/port and switch it to listening state.
            logger.fine("Advanced configuration of server socket not supported by JVM");
            if (sslServerSocket != null) {
                try {
                    sslServerSocket.close();
                } catch (Exception closeEx) {
                    // ignored, a new server socket is created below
                }
            }
            if (logger.isLoggable(Level.FINEST) ) {
                logger.log(Level.FINEST, "-> whole stack trace", th);
            }
            if (hostname != null) {
                // bind socket to the proper interface: note that
                // if caller wants to listen on all interfaces hostname will be null
                sslServerSocket = (SSLServerSocket)serverSocketFactory.createServerSocket(port,
                        0, // default SYN queue size
                        InetAddress.getByName(hostname));
            } else {
                sslServerSocket = (SSLServerSocket)serverSocketFactory.createServerSocket(port);
            }
            // now do as much configuration of the server socket as possible:
            // set a pre-defined cipher suite and accepted protocols.
            String[] enabledCipherSuitesList = ContainerUtils.getCipherList(true);
            sslServerSocket.setEnabledCipherSuites(enabledCipherSuitesList);
            String[] protocolsList = ContainerUtils.getTlsSupportedProtocols(null);
            try {
                // If the configured list is rejected, a single backup protocol is used, "TLSv1"
                // unless the property is set. If that is rejected too, the exception reaches the
                // caller.
                sslServerSocket.setEnabledProtocols(protocolsList);
            } catch (Exception ex) { //try using backup list if list provided is invalid
                protocolsList = new String[] {
                    ContainerPrivate.getProperty("com.sun.cacao.tls.server.version.backup", "TLSv1")
                };
                sslServerSocket.setEnabledProtocols(protocolsList);
                logger.info("Error with supported protocols : defaulting to allow only " + protocolsList[0]);
            }
        }

        // request client authentication on accepted connections.
        sslServerSocket.setEnableSessionCreation(true);
        try {
            // Client auth is requested, not required, so peers without a certificate still
            // connect. If the call fails, it is only logged and the socket is returned anyway.
            sslServerSocket.setWantClientAuth(true);
        } catch (Throwable th) { // best effort to support clientAuth for now
            logger.fine("JSSE implementation does not support wantClientAuth");
        }
        // make sure the server socket is in server mode to avoid problems during
        // protocol handshakes.
        sslServerSocket.setUseClientMode(false);
        return sslServerSocket;
    }

    /**
     * Create a subject from a socket for passing to JAAS authentication
     */
    @Override
    public Subject extractSubject(Socket socket) throws Exception {
        Subject subject = new Subject();

        // A plain socket, or a peer with no verified certificate, yields a subject with no
        // principal but still with the connection identifier.
        if ((socket != null) && (socket instanceof SSLSocket)) {
            SSLSocket tlsSocket = (SSLSocket) socket;

            SSLSession session = tlsSocket.getSession();

            if (session != null) {
                // retrieving peer certificate chain
                //
                Certificate[] certificates = null;

                try {
                    certificates = session.getPeerCertificates();
                } catch (SSLPeerUnverifiedException unverifiedPeerCertEx) {
                    // Unverified peer certificate, ignored
                    // Fall through the subject will not contain principal information
                }

                // Only the first certificate, the peer's own, is used. Its DN text is parsed again
                // into an X500Principal.
                if ((certificates != null) && (certificates[0] instanceof X509Certificate)) {
                    String principalDN = ((X509Certificate) certificates[0]).getSubjectDN().getName();
                    Principal principal = new X500Principal(principalDN);

                    subject.getPrincipals().add(principal);
                }
            }
        }

        ConnectionIdentifier ci = new ConnectionIdentifier("csa://" + socket.getInetAddress().getHostName() + ":" + socket.getPort());
        subject.getPublicCredentials().add(ci);

        return subject;
    }
}
