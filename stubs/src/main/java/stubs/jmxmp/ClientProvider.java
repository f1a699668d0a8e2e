// Stand-in for the original maker's JMXMP connector (client side); no published build of it is used.
package stubs.jmxmp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnection;
import javax.management.remote.rmi.RMIConnector;
import javax.management.remote.rmi.RMIServer;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**
 * Client provider of the <code>jmxmp</code> protocol, handing on to the
 * JDK's RMI connector. With the profile <code>TLS</code> the sockets come
 * from <code>jmx.remote.tls.socket.factory</code> (else the JDK default);
 * with <code>SASL/PLAIN</code> the name and password asked of
 * <code>jmx.remote.sasl.callback.handler</code> are the login credentials.
 * The server is looked up at each connect.
 */
public class ClientProvider implements JMXConnectorProvider {

    /**
     * Unlike the JMXMP connector of the JMX Remote API optional package, which speaks its own
     * message protocol over a socket, this connector speaks RMI through the JDK's RMI connector,
     * so it reaches only servers built by this package's ServerProvider.
     */
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment)
        throws IOException {
        if (!ServerProvider.PROTOCOL.equals(url.getProtocol())) {
            throw new MalformedURLException("Protocol not jmxmp: " + url.getProtocol());
        }
        Map<String, Object> env = new HashMap<>();
        if (environment != null) {
            env.putAll(environment);
        }
        String profiles = String.valueOf(env.get(ServerProvider.PROFILES));
        CallbackHandler cbh = (CallbackHandler) env.get(ServerProvider.CALLBACK_HANDLER);
        // Here the name and password are asked for once, when the connector is built, and sent as
        // plain JMX credentials for the server's authenticator to check. The real JMXMP client
        // instead runs a SASL PLAIN exchange over the connection when it connects.
        if (profiles.contains("SASL/PLAIN") && cbh != null) {
            NameCallback name = new NameCallback("name");
            PasswordCallback pass = new PasswordCallback("password", false);
            try {
                cbh.handle(new Callback[] {name, pass});
            } catch (Exception e) {
                throw new IOException("SASL/PLAIN callback failed", e);
            }
            char[] p = pass.getPassword();
            env.put(JMXConnector.CREDENTIALS, new String[] {name.getName(),
                p == null ? "" : new String(p)});
        }
        TlsSockets sockets = new TlsSockets(ServerProvider.tlsFactory(env),
                                            url.getHost(), null);
        return new RMIConnector(new RMIServer() {
            public String getVersion() throws RemoteException {
                TlsSockets.CLIENT.set(sockets);
                try {
                    return lookup().getVersion();
                } finally {
                    TlsSockets.CLIENT.remove();
                }
            }

            public RMIConnection newClient(Object credentials) throws IOException {
                TlsSockets.CLIENT.set(sockets);
                try {
                    return lookup().newClient(credentials);
                } finally {
                    TlsSockets.CLIENT.remove();
                }
            }

            private RMIServer lookup() throws RemoteException {
                try {
                    return (RMIServer) LocateRegistry.getRegistry(url.getHost(),
                        url.getPort(), sockets).lookup(ServerProvider.PROTOCOL);
                } catch (NotBoundException e) {
                    throw new RemoteException("No jmxmp connector at " + url, e);
                }
            }
        }, env);
    }
}
