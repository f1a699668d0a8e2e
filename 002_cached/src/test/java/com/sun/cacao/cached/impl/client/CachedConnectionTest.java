/*
 * The tests reach one Counter MBean either through a CachedMBeanServerLoopbackConnection or
 * through a cached-rmi JMX connector talking to a plain RMI connector server. They tell cached
 * reads from direct ones by whether the Counter's self-incrementing values repeat.
 * ClientCacheManagerMBean, reached by MXBean proxy under its fixed name, reports server status and
 * task status and applies policy changes. The loopback connection or the connector, plus any
 * connector server, is closed in a finally block, so a failed assertion still releases them.
 */
package com.sun.cacao.cached.impl.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.cached.AttributeCachingPolicy;
import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.CachedConnectorConfiguration;
import com.sun.cacao.cached.impl.server.ServerCacheManagerMBean;
import com.sun.cacao.cached.impl.server.TaskInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.Attribute;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

/**
 * The loopback and remote cached connections and the cache policy change on an MBean whose
 * policy file caches Count with a 2 s refresh and leaves Stamp uncached.
 */
class CachedConnectionTest {

    /**
     * Named after Counter plus MBean, which lets registerMBean accept Counter as a standard MBean
     * exposing Count as read-write and Stamp as read-only.
     */
    public interface CounterMBean {
        int getCount();

        void setCount(int count);

        int getStamp();
    }

    /** Each attribute counts the reads that reach the MBean itself. */
    public static class Counter implements CounterMBean {
        /**
         * The cache's refresh as well as the test thread can read these, so atomic increments keep
         * every direct read distinct.
         */
        private final AtomicInteger count = new AtomicInteger();
        private final AtomicInteger stamp = new AtomicInteger();

        public int getCount() {
            // Each direct read yields the next integer (1, 2, 3...), so two equal results mean the
            // second came from a cache, and a new result means the MBean was read again.
            return count.incrementAndGet();
        }

        public void setCount(int value) {
            // A negative value is refused with the count left as it was, which lets the remote
            // test check how an MBean's exception reaches the client.
            if (value < 0)
                throw new IllegalArgumentException("negative count");
            count.set(value);
        }

        public int getStamp() {
            // Counts the same way as Count, so an uncached read differs from the previous one
            // every time.
            return stamp.incrementAndGet();
        }
    }

    private static final ObjectName COUNTER = name("test:type=Counter");
    private static final ObjectName CCM = name(ClientCacheManagerMBean.OBJECT_NAME);

    /**
     * Turns the checked exception into an unchecked one so names can initialise static final
     * fields.
     */
    private static ObjectName name(String s) {
        try {
            return new ObjectName(s);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A new server per call, not the platform one, gives each test a Counter starting at zero and
     * avoids a duplicate registration of COUNTER.
     */
    private static MBeanServer serverWithCounter() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        mbs.registerMBean(new Counter(), COUNTER);
        return mbs;
    }

    /**
     * Polls every 50 ms for up to 10 s and fails the test with "timed out" once the deadline
     * passes; an exception from the condition ends the wait at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * The status map is keyed by ObjectName with an Object[] of TaskInfo as value; returns the
     * interval of the REFRESH task whose attributes include Count, or -1 when there is none.
     */
    private static int countRefreshInterval(ClientCacheManagerMBean ccm) throws IOException {
        for (Object o : (Object[]) ccm.getTasksStatus().get(COUNTER)) {
            TaskInfo task = (TaskInfo) o;
            if ("REFRESH".equals(task.getType()) && Arrays.asList(task.getAttributes()).contains("Count"))
                return task.getRefreshInterval();
        }
        return -1;
    }

    @Test
    void loopbackServesCachedCountAndLiveStamp() throws Exception {
        CachedMBeanServerLoopbackConnection c = new CachedMBeanServerLoopbackConnection(null, serverWithCounter());
        try {
            // The first read reaches the MBean; the equal second read shows Count was cached, and
            // the two differing Stamp reads show Stamp was not.
            Object count = c.getAttribute(COUNTER, "Count");
            assertEquals(count, c.getAttribute(COUNTER, "Count"));
            assertNotEquals(c.getAttribute(COUNTER, "Stamp"), c.getAttribute(COUNTER, "Stamp"));
            // With no write in between, a new Count value can only come from the cache refreshing
            // it.
            await(() -> !count.equals(c.getAttribute(COUNTER, "Count")));

            ClientCacheManagerMBean ccm = JMX.newMXBeanProxy(c, CCM, ClientCacheManagerMBean.class);
            assertEquals("ONLINE", ccm.getServerStatus());
            // Intervals are in milliseconds, so a 2 s refresh reads as 2000.
            assertEquals(2000, countRefreshInterval(ccm));
        } finally {
            c.cleanUp();
        }
    }

    @Test
    void policyChangeThroughClientCacheManagerMXBean() throws Exception {
        CachedMBeanServerLoopbackConnection c = new CachedMBeanServerLoopbackConnection(null, serverWithCounter());
        try {
            ClientCacheManagerMBean ccm = JMX.newMXBeanProxy(c, CCM, ClientCacheManagerMBean.class);
            // Starts from the current Count policy and changes only its refresh interval.
            AttributeCachingPolicy policy = new AttributeCachingPolicy(
                ccm.getAttributeCachingPolicies(COUNTER).getAttributeCachingPolicy("Count"));
            policy.setRefreshInterval(300);
            AttributeCachingPolicyMap policies = new AttributeCachingPolicyMap();
            policies.put("Count", policy);
            ccm.setAttributeCachingPolicies(COUNTER, policies);
            // The new interval shows in task status as soon as the set call returns.
            assertEquals(300, countRefreshInterval(ccm));

            Set<Object> values = new HashSet<>();
            // At a 300 ms refresh, 1.5 s holds about five refreshes, so reads every 50 ms should
            // collect at least 4 distinct values, where the 2 s interval would give at most 2.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50)) {
                values.add(c.getAttribute(COUNTER, "Count"));
            }
            assertTrue(values.size() >= 4, "Count values in 1.5 s: " + values);
        } finally {
            c.cleanUp();
        }
    }

    private static String rmiRegistryPath() throws Exception {
        // Makes RMI stubs carry the loopback address so the client dials 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed so the registry can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        LocateRegistry.createRegistry(port);
        // The connector server binds its stub under "cached" in this registry and the client looks
        // it up at the same path.
        return "/jndi/rmi://127.0.0.1:" + port + "/cached";
    }

    @Test
    void remoteCachedConnectorRaisesRefusedWrite() throws Exception {
        String path = rmiRegistryPath();
        JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi://127.0.0.1" + path), null, serverWithCounter());
        cs.start();
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:cached-rmi://127.0.0.1" + path));
        try {
            MBeanServerConnection c = connector.getMBeanServerConnection();
            RuntimeMBeanException e = assertThrows(RuntimeMBeanException.class,
                () -> c.setAttribute(COUNTER, new Attribute("Count", -1)));
            // The MBean's IllegalArgumentException arrives wrapped as the cause.
            assertTrue(e.getCause() instanceof IllegalArgumentException);
            // A positive Count shows the refused -1 never replaced the counter.
            assertTrue((Integer) c.getAttribute(COUNTER, "Count") > 0);
        } finally {
            connector.close();
            cs.stop();
        }
    }

    /** A policy set for Count on the remote cached connection leaves Stamp's default policy. */
    @Test
    void remotePolicyChangeKeepsOtherDefaults() throws Exception {
        String path = rmiRegistryPath();
        JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi://127.0.0.1" + path), null, serverWithCounter());
        cs.start();
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:cached-rmi://127.0.0.1" + path));
        try {
            ClientCacheManagerMBean ccm = JMX.newMXBeanProxy(connector.getMBeanServerConnection(), CCM, ClientCacheManagerMBean.class);
            // Unlike the loopback test, this starts from the default policy rather than the
            // current one.
            AttributeCachingPolicy policy = new AttributeCachingPolicy(
                ccm.getDefaultCachingPolicies(COUNTER).getAttributeCachingPolicy("Count"));
            policy.setRefreshInterval(300);
            AttributeCachingPolicyMap policies = new AttributeCachingPolicyMap();
            policies.put("Count", policy);
            ccm.setAttributeCachingPolicies(COUNTER, policies);
            AttributeCachingPolicyMap current = ccm.getAttributeCachingPolicies(COUNTER);
            assertEquals(300, current.getAttributeCachingPolicy("Count").getRefreshInterval());
            // Stamp still equal to its default shows the set call replaced only the policies it
            // was given.
            assertEquals(ccm.getDefaultCachingPolicies(COUNTER).getAttributeCachingPolicy("Stamp"),
                current.getAttributeCachingPolicy("Stamp"));
        } finally {
            connector.close();
            cs.stop();
        }
    }

    /** The server reports an unknown type when asked to, whatever the client's synchro timeout. */
    @Test
    void missingTypeSynchroIsSetApartFromTheTimeout() throws Exception {
        String path = rmiRegistryPath();
        MBeanServer mbs = serverWithCounter();
        JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi://127.0.0.1" + path), null, mbs);
        cs.start();
        Map<String, Object> env = new HashMap<>();
        // Missing-type synchro is enabled with a short 500 ms timeout, both passed as strings in
        // the connect environment.
        env.put(CachedConnectorConfiguration.CACHED_ENABLE_MISSING_MBEAN_TYPE_SYNCHRO, "true");
        env.put(CachedConnectorConfiguration.CACHED_MBEAN_TYPE_SYNCHRO_TIMEOUT, "500");
        JMXConnector connector = JMXConnectorFactory.connect(
            new JMXServiceURL("service:jmx:cached-rmi://127.0.0.1" + path), env);
        try {
            // One read through the cached connection before the server side is queried.
            connector.getMBeanServerConnection().getAttribute(COUNTER, "Count");
            // The server cache manager is proxied on the server's own MBeanServer, not through the
            // connector.
            ServerCacheManagerMBean scm = JMX.newMBeanProxy(mbs,
                name(ServerCacheManagerMBean.OBJECT_NAME), ServerCacheManagerMBean.class);
            assertArrayEquals(new String[] {"no.such.Type"},
                scm.synchronizeCachedMBeanTypes(new String[] {"no.such.Type"}, null));
        } finally {
            connector.close();
            cs.stop();
        }
    }

    @Test
    void remoteCachedConnectorServesCountOfflineAndReconnects() throws Exception {
        String path = rmiRegistryPath();
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://127.0.0.1" + path);
        MBeanServer mbs = serverWithCounter();
        JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbs);
        cs.start();

        Map<String, Object> env = new HashMap<>();
        // 300 ms reconnect and connection-check periods let the status change well within await's
        // 10 s.
        env.put("com.sun.cacao.cached.reconnect.interval", "300");
        env.put("jmx.remote.x.client.connection.check.period", "300");
        JMXConnector connector = JMXConnectorFactory.connect(
            new JMXServiceURL("service:jmx:cached-rmi://127.0.0.1" + path), env);
        try {
            MBeanServerConnection c = connector.getMBeanServerConnection();
            Object count = c.getAttribute(COUNTER, "Count");
            assertEquals(count, c.getAttribute(COUNTER, "Count"));
            assertEquals("ONLINE", c.getAttribute(CCM, "ServerStatus"));
            await(() -> !count.equals(c.getAttribute(COUNTER, "Count")));

            cs.stop();
            // Stopping the connector server must turn the status to OFFLINE.
            await(() -> "OFFLINE".equals(c.getAttribute(CCM, "ServerStatus")));
            // Count is still answered while offline, from the cache.
            assertTrue(c.getAttribute(COUNTER, "Count") instanceof Integer);
            // Stamp has no cached value, so its read fails with an IOException.
            assertThrows(IOException.class, () -> c.getAttribute(COUNTER, "Stamp"));

            // A new connector server on the same URL and MBeanServer, with the registry still
            // running, lets the client reconnect; reassigning cs makes the finally block stop this
            // one.
            cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbs);
            cs.start();
            await(() -> "ONLINE".equals(c.getAttribute(CCM, "ServerStatus")));
            assertTrue(c.getAttribute(COUNTER, "Count") instanceof Integer);
        } finally {
            connector.close();
            cs.stop();
        }
    }
}
