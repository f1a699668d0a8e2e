/*
 * Boots a container daemon in-process on a temporary instance directory, drives it over the jmxmp
 * connector with the shared secret, and stops it. The static setup lays out the instance once,
 * records its connector port and starts the container for the whole class, so every test sees what
 * earlier ones left behind: the connector forwarder, logger levels, and the deployed w and v
 * modules. Tests run by their @Order value, and tests with the same value have no set order among
 * themselves. The order-4 test stops the daemon, so the order-5 test and the @AfterAll stop both
 * run against a stopped container.
 */
package com.sun.cacao.container.impl;

import static com.sun.cacao.Instances.SECRET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.Instances;
import com.sun.cacao.ModuleLifecycleManagerMBean;
import com.sun.cacao.ModuleManagerMBean;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.container.Container;
import com.sun.cacao.logging.LoggingManagerMBean;
import com.sun.cacao.logging.impl.LoggingModule;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServerMBean;
import javax.management.remote.MBeanServerForwarder;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daemon on an instance laid out by src/main/instance/mkinstance.sh,
 * started embedded, reached through the cacao-jmxmp connector, stopped.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DaemonTest {

    @TempDir
    static Path dir;

    /**
     * Connector port of the laid-out instance, set in start and used by connect and by the raw
     * socket checks.
     */
    private static int port;

    /**
     * The container's own MBean; the tests read its Version, InstanceName and Uptime attributes.
     */
    private static final ObjectName CACAO = name("com.sun.cacao:type=com.sun.cacao.CacaoMBean");

    /**
     * The jmxmp connector server as named by the container's object name factory; tests read its
     * Active attribute and attach a listener and a forwarder to it.
     */
    private static final ObjectName CONNECTOR =
        Container.getCacaoObjectNameFactory().getObjectName(JMXConnectorServerMBean.class, "jmxmp");

    /**
     * Turns the checked exception of ObjectName into an unchecked one, so static field
     * initializers and plain expressions can build names.
     */
    private static ObjectName name(String s) {
        try {
            return new ObjectName(s);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The instance must be laid out before start, because start is given that directory.
     */
    @BeforeAll
    static void start() throws Exception {
        port = Instances.instance(dir);
        ContainerPrivate.start(dir.toString(), SECRET);
    }

    /**
     * By the time this runs, stopEndsTheDaemon has already stopped the container and the order-5
     * start has failed.
     */
    @AfterAll
    static void stop() {
        ContainerPrivate.stop();
    }

    /**
     * Opens an authenticated client connector to the instance port; callers close it with
     * try-with-resources.
     */
    private static JMXConnector connect(String secret) throws Exception {
        return Instances.wellKnown(port, secret);
    }

    @Test
    @Order(1)
    void startedDaemonHasItsMBeansAndConnector() throws Exception {
        // Checks the container in-process through its MBean server, before any remote client is
        // involved.
        MBeanServer mbs = Container.getMbs();
        assertEquals("1.0", mbs.getAttribute(CACAO, "Version"));
        assertEquals(Boolean.TRUE, mbs.getAttribute(CONNECTOR, "Active"));
        // A plain TCP connect shows that the port accepts connections; the socket is closed at
        // once.
        new Socket("127.0.0.1", port).close();
    }

    @Test
    @Order(2)
    void clientReadsTheContainerThroughTheConnector() throws Exception {
        List<String> notifs = new ArrayList<>();
        List<String> calls = new ArrayList<>();
        // One-element array so the lambda can keep the MBean server the connector hands over;
        // every other call is recorded and then passed on to that server.
        MBeanServer[] next = new MBeanServer[1];
        Object forwarder = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {MBeanServerForwarder.class}, (proxy, m, args) -> {
                // The connector calls setMBeanServer when the forwarder is added; that call is not
                // recorded.
                if (m.getName().equals("setMBeanServer")) {
                    return next[0] = (MBeanServer) args[0];
                }
                calls.add(m.getName());
                return m.invoke(next[0], args);
            });
        // Registered locally before connecting, so the connection-opened notification is caught.
        Container.getMbs().addNotificationListener(CONNECTOR,
            (n, hb) -> notifs.add(n.getType()), null, null);
        // The forwarder stays installed for the rest of the class, so later remote calls also pass
        // through it.
        Container.getMbs().invoke(CONNECTOR, "addMBeanServerForwarder",
            new Object[] {forwarder}, new String[] {MBeanServerForwarder.class.getName()});

        try (JMXConnector connector = connect(SECRET)) {
            MBeanServerConnection c = connector.getMBeanServerConnection();
            assertEquals("1.0", c.getAttribute(CACAO, "Version"));
            assertEquals("default", c.getAttribute(CACAO, "InstanceName"));
            // Uptime is read twice with a 20 ms pause, and a strictly larger second value shows
            // that it is computed on each read.
            long uptime = (Long) c.getAttribute(CACAO, "Uptime");
            Thread.sleep(20);
            assertTrue((Long) c.getAttribute(CACAO, "Uptime") > uptime);
            assertTrue(c.queryNames(name("com.sun.cacao:*"), null).contains(CACAO));
            assertTrue(notifs.contains("jmx.remote.connection.opened"));
            // Shows that the remote requests really passed through the forwarder.
            assertTrue(calls.contains("getAttribute"));
        }
    }

    @Test
    @Order(3)
    void wrongSecretIsRefused() {
        // As asserted here, a wrong secret is refused when connecting, not on the first call.
        assertThrows(SecurityException.class, () -> connect("not-the-secret"));
    }

    /** A descriptor of the module class Demo, built into demo.jar beside it. */
    private static URL descriptor(String module, String dependency) throws Exception {
        // Demo's start sets the system property demo to started and its stop clears it, so the
        // test can see both lifecycle calls in this JVM. Each call rewrites Demo.java in the
        // shared directory.
        Path src = Files.writeString(dir.resolve("Demo.java"), "public class Demo extends "
            + "com.sun.cacao.Module { public Demo(com.sun.cacao.DeploymentDescriptor d) { super(d); }"
            + " protected void start() { System.setProperty(\"demo\", \"started\"); }"
            + " protected void stop() { System.clearProperty(\"demo\"); } }");
        // Compiled against the test classpath, so com.sun.cacao.Module and DeploymentDescriptor
        // resolve.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
            System.getProperty("java.class.path"), src.toString());
        // Builds demo.jar from Demo.class, which is taken from the directory through -C.
        java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf",
            dir.resolve("demo.jar").toString(), "-C", dir.toString(), "Demo.class");
        // The descriptor is written as <module>.xml next to the jar and names demo.jar as a
        // relative path element; deployModule takes it as a file URL.
        return Files.writeString(dir.resolve(module + ".xml"), "<!DOCTYPE module SYSTEM "
            + "\"urn:sun:n1:cacao:module:dtd:1_1\"><module name=\"" + module + "\"><module-class>"
            + "Demo</module-class><dependencies><dependency name=\"" + dependency + "\"/>"
            + "</dependencies><classpath><path-element>demo.jar</path-element></classpath>"
            + "</module>").toUri().toURL();
    }

    @Test
    @Order(1)
    void modulesAreLockedUnlockedDeployedAndUndeployed() throws Exception {
        // The manager of the logging module, the lifecycle manager with no instance, and the
        // logging module's own LoggingManager MBean.
        ObjectName logging = Container.getCacaoObjectNameFactory().getObjectName(
            ModuleManagerMBean.class, "com.sun.cacao.logging");
        ObjectName lifecycle = Container.getCacaoObjectNameFactory().getObjectName(
            ModuleLifecycleManagerMBean.class, null);
        ObjectName manager = new ObjectNameFactory(LoggingModule.class).getObjectName(
            LoggingManagerMBean.class, null);
        // deployModule is invoked with one URL argument.
        String[] sig = {URL.class.getName()};
        List<String> notifs = new ArrayList<>();
        // Collects the notification types that the logging module's manager sends while it is
        // locked and unlocked.
        Container.getMbs().addNotificationListener(logging,
            (n, hb) -> notifs.add(n.getType()), null, null);

        try (JMXConnector connector = connect(SECRET)) {
            MBeanServerConnection c = connector.getMBeanServerConnection();
            assertTrue(c.queryNames(name("com.sun.cacao:type=com.sun.cacao.ModuleManagerMBean,*"),
                                    null).contains(logging));
            assertEquals("UNLOCKED", c.getAttribute(logging, "AdministrativeState").toString());
            assertEquals("ENABLED", c.getAttribute(logging, "OperationalState").toString());
            // Locking unregisters the LoggingManager MBean, and unlocking registers it again.
            c.invoke(logging, "lock", null, null);
            assertEquals("LOCKED", c.getAttribute(logging, "AdministrativeState").toString());
            assertTrue(!c.isRegistered(manager));
            c.invoke(logging, "unlock", null, null);
            assertTrue(c.isRegistered(manager));
            // Lock and unlock produce both a change-request notification and the standard
            // attribute-change notification.
            assertTrue(notifs.contains("com.sun.cacao.AttributeChangeRequest.requested"));
            assertTrue(notifs.contains("jmx.attribute.change"));

            // deployModule returns the name of the new module's manager; demo depends on the
            // logging module.
            ObjectName demo = (ObjectName) c.invoke(lifecycle, "deployModule",
                new Object[] {descriptor("demo", "com.sun.cacao.logging")}, sig);
            assertTrue(c.isRegistered(demo));
            // The property shows that Demo.start ran inside this JVM, since the container is
            // embedded.
            assertEquals("started", System.getProperty("demo"));
            String[] undeploy = {String.class.getName()};
            // the logging module stays while demo relies on it
            assertThrows(RuntimeMBeanException.class, () -> c.invoke(lifecycle,
                "undeployModule", new Object[] {"com.sun.cacao.logging"}, undeploy));
            // Undeploying demo unregisters its manager and runs Demo.stop, which clears the
            // property.
            c.invoke(lifecycle, "undeployModule", new Object[] {"demo"}, undeploy);
            assertTrue(!c.isRegistered(demo));
            assertNull(System.getProperty("demo"));
        }
    }

    @Test
    @Order(2)
    void refusedRedeployKeepsTheDeployedModule() throws Exception {
        // Goes through the local MBean server rather than the connector.
        MBeanServer mbs = Container.getMbs();
        ObjectName lifecycle = Container.getCacaoObjectNameFactory().getObjectName(
            ModuleLifecycleManagerMBean.class, null);
        String[] sig = {URL.class.getName()};
        URL w = descriptor("w", "com.sun.cacao.logging");
        ObjectName manager = (ObjectName) mbs.invoke(lifecycle, "deployModule",
                                                     new Object[] {w}, sig);
        // Module v depends on w, which pins w for the rest of the class.
        mbs.invoke(lifecycle, "deployModule", new Object[] {descriptor("v", "w")}, sig);
        // Deploying w a second time fails with the name clash as its cause, and w's manager stays
        // registered.
        MBeanException e = assertThrows(MBeanException.class,
            () -> mbs.invoke(lifecycle, "deployModule", new Object[] {w}, sig));
        assertTrue(e.getCause() instanceof InstanceAlreadyExistsException);
        assertTrue(mbs.isRegistered(manager));
        // w stays while v relies on it; stopEndsTheDaemon then stops both
        assertThrows(RuntimeMBeanException.class, () -> mbs.invoke(lifecycle,
            "undeployModule", new Object[] {"w"}, new String[] {String.class.getName()}));
    }

    @Test
    @Order(1)
    void loggingManagerSetsLevelsAndSendsLogRecords() throws Exception {
        // The LoggingManager MBean of the logging module.
        ObjectName manager = new ObjectNameFactory(LoggingModule.class).getObjectName(
            LoggingManagerMBean.class, null);
        // setLoggerLevel takes a logger name and a level name.
        String[] sig = {String.class.getName(), String.class.getName()};
        // The listener adds records while the test checks the list, so a concurrent list keeps
        // contains from failing if a record arrives meanwhile.
        List<String> records = new CopyOnWriteArrayList<>();
        try (JMXConnector connector = connect(SECRET)) {
            MBeanServerConnection c = connector.getMBeanServerConnection();
            // KnownLoggers maps logger names to levels and already lists the container's
            // implementation logger.
            assertTrue(((Map) c.getAttribute(manager, "KnownLoggers"))
                       .containsKey("com.sun.cacao.container.impl"));
            c.invoke(manager, "setLoggerLevel", new Object[] {"com.sun.cacao", "FINE"}, sig);
            assertEquals(Level.FINE,
                         ((Map) c.getAttribute(manager, "KnownLoggers")).get("com.sun.cacao"));

            // Added in-process; each notification carries the LogRecord as user data, and each
            // entry is stored as the type, a space, then the message.
            Container.getMbs().addNotificationListener(manager, (n, hb) -> records.add(
                n.getType() + " " + ((LogRecord) n.getUserData()).getMessage()), null, null);
            // Installs one notification handler, as NotificationHandlerCount then shows.
            c.invoke(manager, "addNotificationHandler", null, null);
            assertEquals(1, c.getAttribute(manager, "NotificationHandlerCount"));
            // com.sun.cacao.test has no level of its own, so it inherits FINE from com.sun.cacao
            // as set above, and this fine record is published.
            Logger.getLogger("com.sun.cacao.test").fine("a record");
            assertTrue(records.contains("com.sun.cacao.logging.newlogrecord a record"), "" + records);
            // Removing the handler brings the count back to 0.
            c.invoke(manager, "removeNotificationHandler", null, null);
            assertEquals(0, c.getAttribute(manager, "NotificationHandlerCount"));
        }
    }

    @Test
    @Order(4)
    void stopEndsTheDaemon() throws Exception {
        // Stops the daemon for good; only the order-5 test runs after this.
        ContainerPrivate.stop();
        assertNull(Container.getMbs());
        // RMI may take a moment to release the listening socket.
        for (int i = 0; i < 40 && portAnswers(); i++) {
            Thread.sleep(50);
        }
        // A refused connection now surfaces as IOException.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    @Order(5)
    void startFailsWhenTheConnectorCannotListen() throws Exception {
        // Holds the connector port on loopback itself, with a backlog of 50, so the restarted
        // connector cannot listen.
        try (ServerSocket taken = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            assertThrows(Exception.class, () -> ContainerPrivate.start(dir.toString(), SECRET));
        }
        // The socket is already closed here; a failed start leaves no MBean server behind.
        assertNull(Container.getMbs());
    }

    /**
     * True when a TCP connect to the instance port succeeds.
     */
    private static boolean portAnswers() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
