// Stand-in for the original maker's JMXMP connector server; no published build of it is used.
package stubs.jmxmp;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;

/**
 * The <code>jmxmp</code> connector server: a JDK RMI connector server
 * exported with an RMI registry on the one port of the URL, on the URL's
 * host address. The TLS profile puts every socket under TLS; the
 * SASL/PLAIN profile needs a <code>jmx.remote.authenticator</code>, which
 * decides each login. Connections call the chain of forwarders added with
 * {@link #addMBeanServerForwarder}, and their notifications are sent again
 * by this server.
 */
public class JmxmpConnectorServer extends JMXConnectorServer
    implements JmxmpConnectorServerMBean {

    private final JMXServiceURL url;
    private final Map<String, Object> env = new HashMap<>();
    private final List<MBeanServerForwarder> forwarders = new ArrayList<>();
    private volatile MBeanServer head;
    private TlsSockets sockets;
    private Registry registry;
    private RMIConnectorServer rmi;

    public JmxmpConnectorServer(JMXServiceURL url, Map<String, ?> environment,
                                MBeanServer mbs) throws IOException {
        super(mbs);
        this.url = url;
        if (environment != null) {
            env.putAll(environment);
        }
        if (String.valueOf(env.get(ServerProvider.PROFILES)).contains("SASL/PLAIN")
            && env.get(AUTHENTICATOR) == null) {
            throw new IOException("SASL/PLAIN needs " + AUTHENTICATOR);
        }
    }

    /**
     * Clients reach this server through an RMI registry bound under "jmxmp" on the URL's port, not
     * through the JMXMP message protocol. So a client of the real optional package cannot connect
     * to it; only this package's ClientProvider can.
     */
    public synchronized void start() throws IOException {
        if (rmi != null) {
            return;
        }
        sockets = new TlsSockets(ServerProvider.tlsFactory(env), null,
                                 InetAddress.getByName(url.getHost()));
        rebuildChain();
        MBeanServer gate = (MBeanServer) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {MBeanServer.class},
            (proxy, method, args) -> {
                try {
                    return method.invoke(head, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        // The registry and the exported RMI server object both use the URL's port and the same
        // socket factory, so the TLS profile covers registry lookups as well as connection calls.
        // The real connector instead upgrades a single JMXMP socket to TLS within its own
        // protocol.
        registry = LocateRegistry.createRegistry(url.getPort(), sockets, sockets);
        try {
            RMIJRMPServerImpl impl =
                new RMIJRMPServerImpl(url.getPort(), sockets, sockets, env);
            rmi = new RMIConnectorServer(new JMXServiceURL("rmi", url.getHost(),
                sockets.port), env, impl, gate);
            rmi.addNotificationListener(this::forward, null, null);
            rmi.start();
            registry.bind(ServerProvider.PROTOCOL, impl.toStub());
        } catch (Exception e) {
            stop();
            throw e instanceof IOException ? (IOException) e
                : new IOException("Cannot start " + url, e);
        }
    }

    public synchronized void stop() throws IOException {
        try {
            if (rmi != null) {
                rmi.stop();
            }
        } finally {
            rmi = null;
            if (registry != null) {
                UnicastRemoteObject.unexportObject(registry, true);
                registry = null;
            }
        }
    }

    public synchronized boolean isActive() {
        return rmi != null && rmi.isActive();
    }

    /** @return the URL, with the port bound once started */
    public synchronized JMXServiceURL getAddress() {
        if (!isActive()) {
            return url;
        }
        try {
            return new JMXServiceURL(ServerProvider.PROTOCOL, url.getHost(), sockets.port);
        } catch (IOException e) {
            return url;
        }
    }

    /** @return the serializable part of the environment */
    public Map<String, ?> getAttributes() {
        Map<String, Object> attributes = new HashMap<>();
        env.forEach((k, v) -> {
            if (v instanceof Serializable) {
                attributes.put(k, v);
            }
        });
        return attributes;
    }

    public synchronized void addMBeanServerForwarder(MBeanServerForwarder forwarder) {
        forwarders.add(forwarder);
        rebuildChain();
    }

    public synchronized void removeMBeanServerForwarder(MBeanServerForwarder forwarder) {
        forwarders.remove(forwarder);
        rebuildChain();
    }

    /** Chain the forwarders, the last added first, over the MBean server. */
    private void rebuildChain() {
        MBeanServer next = getMBeanServer();
        for (MBeanServerForwarder f : forwarders) {
            f.setMBeanServer(next);
            next = f;
        }
        head = next;
    }

    private void forward(Notification n, Object handback) {
        JMXConnectionNotification c = (JMXConnectionNotification) n;
        if (JMXConnectionNotification.OPENED.equals(c.getType())) {
            connectionOpened(c.getConnectionId(), c.getMessage(), c.getUserData());
        } else if (JMXConnectionNotification.CLOSED.equals(c.getType())) {
            connectionClosed(c.getConnectionId(), c.getMessage(), c.getUserData());
        } else if (JMXConnectionNotification.FAILED.equals(c.getType())) {
            connectionFailed(c.getConnectionId(), c.getMessage(), c.getUserData());
        }
    }
}
