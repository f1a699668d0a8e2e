package com.sun.cacao.container.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.container.Container;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServerMBean;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;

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

    private static final String SECRET = "s3cret-pw";

    @TempDir
    static Path dir;

    private static int port;

    private static final ObjectName CACAO = name("com.sun.cacao:type=com.sun.cacao.CacaoMBean");

    private static final ObjectName CONNECTOR =
        Container.getCacaoObjectNameFactory().getObjectName(JMXConnectorServerMBean.class, "jmxmp");

    private static ObjectName name(String s) {
        try {
            return new ObjectName(s);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("sh", "src/main/instance/mkinstance.sh",
            dir.toString(), String.valueOf(port)).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process p = pb.start();
        try (OutputStream in = p.getOutputStream()) {
            in.write((SECRET + "\n").getBytes());
        }
        assertEquals(0, p.waitFor());
        ContainerPrivate.start(dir.toString(), SECRET);
    }

    @AfterAll
    static void stop() {
        ContainerPrivate.stop();
    }

    private static JMXConnector connect(String secret)
        throws Exception {
        Map<String, Object> env = new HashMap<>();
        env.put("com.sun.cacao.wellknown", "true");
        env.put("com.sun.cacao.trustserver", "true");
        env.put("com.sun.cacao.saslid", System.getProperty("user.name"));
        env.put("com.sun.cacao.saslpass", secret);
        return JMXConnectorFactory.connect(new JMXServiceURL(
            "service:jmx:cacao-jmxmp://127.0.0.1:" + port + "/"), env);
    }

    @Test
    @Order(1)
    void startedDaemonHasItsMBeansAndConnector() throws Exception {
        MBeanServer mbs = Container.getMbs();
        assertEquals("1.0", mbs.getAttribute(CACAO, "Version"));
        assertEquals(Boolean.TRUE, mbs.getAttribute(CONNECTOR, "Active"));
        new Socket("127.0.0.1", port).close();
    }

    @Test
    @Order(2)
    void clientReadsTheContainerThroughTheConnector() throws Exception {
        List<String> notifs = new ArrayList<>();
        List<String> calls = new ArrayList<>();
        MBeanServer[] next = new MBeanServer[1];
        Object forwarder = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {MBeanServerForwarder.class}, (proxy, m, args) -> {
                if (m.getName().equals("setMBeanServer")) {
                    return next[0] = (MBeanServer) args[0];
                }
                calls.add(m.getName());
                return m.invoke(next[0], args);
            });
        Container.getMbs().addNotificationListener(CONNECTOR,
            (n, hb) -> notifs.add(n.getType()), null, null);
        Container.getMbs().invoke(CONNECTOR, "addMBeanServerForwarder",
            new Object[] {forwarder}, new String[] {MBeanServerForwarder.class.getName()});

        try (JMXConnector connector = connect(SECRET)) {
            MBeanServerConnection c = connector.getMBeanServerConnection();
            assertEquals("1.0", c.getAttribute(CACAO, "Version"));
            assertEquals("default", c.getAttribute(CACAO, "InstanceName"));
            long uptime = (Long) c.getAttribute(CACAO, "Uptime");
            Thread.sleep(20);
            assertTrue((Long) c.getAttribute(CACAO, "Uptime") > uptime);
            assertTrue(c.queryNames(name("com.sun.cacao:*"), null).contains(CACAO));
            assertTrue(notifs.contains("jmx.remote.connection.opened"));
            assertTrue(calls.contains("getAttribute"));
        }
    }

    @Test
    @Order(3)
    void wrongSecretIsRefused() {
        assertThrows(SecurityException.class, () -> connect("not-the-secret"));
    }

    @Test
    @Order(4)
    void stopEndsTheDaemon() {
        ContainerPrivate.stop();
        assertNull(Container.getMbs());
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }
}
