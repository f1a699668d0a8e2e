/*
 * Lays out an instance with the instance script, starts the embedded container on it and deploys
 * the instrumentation module from the build folder, then checks the statistics MBeans that the
 * module registers. Every test shares one static container, MBean server and module manager name,
 * so the lock, unlock and connection counts build up in that one container. The order annotations
 * put the relock test and then the disable test after the unordered ones, because both lock the
 * module and the last one leaves it disabled.
 */
package com.sun.cacao.instrum.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.ModuleManagerMBean;
import com.sun.cacao.common.instrum.impl.InstrumConfiguration;
import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.cacao.instrum.InstrumMBean;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The module deployed into the embedded container on an instance laid out by 001's
 * mkinstance.sh (instrum.active=true), watching the container's own jmxmp connector.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class InstrumModuleTest {

    private static final String SECRET = "s3cret-pw";

    @TempDir
    static Path dir;

    private static int port;

    private static MBeanServer mbs;

    private static ObjectName manager;

    @BeforeAll
    static void container() throws Exception {
        // The port comes from a socket bound to port 0 and then closed, so the instance is made
        // with a port that was free a moment ago.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("sh", "../001_cacao/src/main/instance/mkinstance.sh",
            "-c", dir.toString(), String.valueOf(port)).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process p = pb.start();
        // The secret is written to the script's standard input, and the stream is closed before
        // waiting for the script to exit with status 0.
        try (OutputStream in = p.getOutputStream()) {
            in.write((SECRET + "\n").getBytes());
        }
        assertEquals(0, p.waitFor());
        // The container is started with the same secret the instance was made with.
        ContainerPrivate.start(dir.toString(), SECRET);
        mbs = Container.getMbs();
        // the module's classes from the build folder: the jar is made after the tests
        manager = Container.deployModule(descriptor("com.sun.cacao.instrum",
            "instrum-1.0-SNAPSHOT.jar", Path.of("target/classes").toAbsolutePath().toString()));
    }

    @AfterAll
    static void stop() {
        ContainerPrivate.stop();
    }

    /** The module's descriptor with a class path entry replaced, written into the instance. */
    private static URL descriptor(String name, String from, String to) throws Exception {
        Path xml = Path.of("src/main/descriptor/com.sun.cacao.instrum.xml");
        // The quoted module name is replaced as well as the class path entry, so each name gets
        // its own descriptor; for example, descriptor("bad", "com.sun.cacao.instrum.impl.",
        // "none.") writes bad.xml, whose class names start with "none.".
        return Files.writeString(dir.resolve(name + ".xml"), Files.readString(xml)
            .replace("com.sun.cacao.instrum\"", name + "\"").replace(from, to)).toUri().toURL();
    }

    private static long stat(ObjectName name, String attribute) throws Exception {
        // The attribute is read as any Number and converted, so the tests compare longs whatever
        // numeric type the MBean returns.
        return ((Number) mbs.getAttribute(name, attribute)).longValue();
    }

    @Test
    void registersStatistics() throws Exception {
        Set names = mbs.queryNames(new ObjectName("com.sun.cacao.instrum:*"), null);
        assertTrue(names.contains(InstrumConfiguration.getObjectName(InstrumMBean.class, null)));
        assertTrue(names.contains(InstrumConfiguration.getStatObjectName("locks_stats")));
        assertTrue(names.contains(InstrumConfiguration.getStatObjectName("unlocks_stats")));
        assertTrue(names.contains(InstrumConfiguration.getStatObjectName("deploys_stats")));
        assertTrue(names.contains(InstrumConfiguration.getForwarderObjectName("jmxmp")));
    }

    private static JMXConnector connect() throws Exception {
        Map<String, Object> env = new HashMap<>();
        env.put("com.sun.cacao.wellknown", "true");
        env.put("com.sun.cacao.trustserver", "true");
        env.put("com.sun.cacao.saslid", System.getProperty("user.name"));
        env.put("com.sun.cacao.saslpass", SECRET);
        // Connects over cacao-jmxmp to the port the instance was made with, logging in as the
        // JVM's user with the instance secret.
        return JMXConnectorFactory.connect(new JMXServiceURL(
            "service:jmx:cacao-jmxmp://127.0.0.1:" + port + "/"), env);
    }

    @Test
    void forwarderCountsCallsAndConnections() throws Exception {
        ObjectName stats = InstrumConfiguration.getForwarderObjectName("jmxmp");
        JMXConnector client = connect();
        MBeanServerConnection conn = client.getMBeanServerConnection();
        conn.getMBeanCount();
        conn.queryNames(null, null);
        assertThrows(InstanceNotFoundException.class,
            () -> conn.getAttribute(new ObjectName("none:type=none"), "A"));
        // Of the three calls above, only the getAttribute on an MBean that does not exist fails,
        // so exactly one failure is expected.
        assertEquals(1, stat(stats, "FailedOperationsCount"));
        // Only a lower bound is checked: three calls were made, so successes plus failures are at
        // least 3.
        assertTrue(stat(stats, "OperationsCount") + stat(stats, "FailedOperationsCount") >= 3);
        assertEquals(1, stat(stats, "ConnectionsCount"));
        client.close();
        // The count drops only after the server sees the close, so this polls up to 50 times every
        // 100 ms, at most about 5 seconds.
        for (int i = 0; i < 50 && stat(stats, "ConnectionsCount") != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, stat(stats, "ConnectionsCount"));
    }

    @Test
    void countsLocksAndUnlocks() throws Exception {
        ObjectName logging = Container.getCacaoObjectNameFactory().getObjectName(
            ModuleManagerMBean.class, "com.sun.cacao.logging");
        // One lock and one unlock of the logging module's manager give each of the two statistics
        // one timed operation.
        mbs.invoke(logging, "lock", null, null);
        mbs.invoke(logging, "unlock", null, null);
        // a module whose class cannot be loaded fails to start
        Container.deployModule(descriptor("bad", "com.sun.cacao.instrum.impl.", "none."));
        ObjectName locks = InstrumConfiguration.getStatObjectName("locks_stats");
        ObjectName unlocks = InstrumConfiguration.getStatObjectName("unlocks_stats");
        assertEquals(1, stat(locks, "OperationsCount"));
        assertTrue(stat(locks, "OperationsDurationTime") > 0);
        assertEquals(1, stat(unlocks, "OperationsCount"));
        assertTrue(stat(unlocks, "OperationsDurationTime") > 0);
        // The bad module's failed start must show as one failed unlock, not as a second unlock
        // operation.
        assertEquals(1, stat(unlocks, "FailedOperationsCount"));
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void relockedModuleLogsAConnectionOnce() throws Exception {
        mbs.invoke(manager, "lock", null, null);
        mbs.invoke(manager, "unlock", null, null);
        List<LogRecord> opened = new CopyOnWriteArrayList<>();
        Logger instrum = Logger.getLogger("com.sun.cacao.instrum");
        // Without the FINE level, the "Connection opened" records would not reach the handler
        // below.
        instrum.setLevel(Level.FINE);
        instrum.addHandler(new StreamHandler() {
            public void publish(LogRecord r) {
                if (r.getMessage().startsWith("Connection opened")) {
                    opened.add(r);
                }
            }
        });
        try (JMXConnector client = connect()) {
            client.getMBeanServerConnection().getMBeanCount();
        }
        // After the module is locked and unlocked again, one connection must be logged exactly
        // once.
        assertEquals(1, opened.size());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void inactiveModuleIsDisabled() throws Exception {
        mbs.invoke(manager, "lock", null, null);
        // The property is changed while the module is locked, so the unlock that follows reads
        // instrum.active as false.
        ContainerPrivate.getDefaultCacaoConfiguration().setProperty("instrum.active", "false");
        mbs.invoke(manager, "unlock", null, null);
        // the manager shows the module's state
        assertEquals("DISABLED", mbs.getAttribute(manager, "OperationalState").toString());
        assertEquals("[OFF_LINE]", mbs.getAttribute(manager, "AvailabilityStatusSet").toString());
        // No MBean is left in the instrumentation domain once the module is disabled.
        assertTrue(mbs.queryNames(new ObjectName("com.sun.cacao.instrum:*"), null).isEmpty());
    }
}
