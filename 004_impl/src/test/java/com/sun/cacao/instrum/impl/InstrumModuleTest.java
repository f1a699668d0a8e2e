package com.sun.cacao.instrum.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.ModuleManagerMBean;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.agent.StandardNotificationEmitterMBean;
import com.sun.cacao.common.instrum.impl.InstrumConfiguration;
import com.sun.cacao.common.instrum.impl.InstrumStats;
import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.cacao.container.impl.Parser;
import com.sun.cacao.element.ElementSupport;
import com.sun.cacao.element.OperationalStateEnum;
import com.sun.cacao.impl.ModuleManager;
import com.sun.cacao.instrum.InstrumMBean;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServerMBean;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The module on a plain MBean server standing for the container's, with a JDK RMI connector
 * registered under the name of the container's jmxmp connector.
 */
public class InstrumModuleTest {

    private static final String DESCRIPTOR = "src/main/descriptor/com.sun.cacao.instrum.xml";

    private static MBeanServer mbs;

    private static Connector connector;

    private ObjectName manager;

    /**
     * The connector as the container registers it: it takes forwarders.
     */
    public interface ConnectorMBean extends JMXConnectorServerMBean {
        void addMBeanServerForwarder(MBeanServerForwarder forwarder);
    }

    public static class Connector extends RMIConnectorServer implements ConnectorMBean {
        Connector() throws Exception {
            super(new JMXServiceURL("service:jmx:rmi://127.0.0.1"), null);
        }

        public void addMBeanServerForwarder(MBeanServerForwarder forwarder) {
            setMBeanServerForwarder(forwarder);
        }
    }

    /**
     * A module manager of a module whose start fails when asked to.
     */
    public static class Manager extends ElementSupport implements ModuleManagerMBean {
        boolean fail;

        Manager(ObjectName name) {
            super(name);
        }

        protected void start() {
            if (fail) {
                throw new IllegalStateException("start refused");
            }
        }

        protected void stop() {
        }
    }

    @BeforeAll
    static void container() throws Exception {
        File props = File.createTempFile("cacao", ".properties");
        props.deleteOnExit();
        Files.writeString(props.toPath(), "instrum.active=true\n");
        System.setProperty("cacao.properties", props.getPath());
        mbs = MBeanServerFactory.newMBeanServer();
        Field f = ContainerPrivate.class.getDeclaredField("mbs");
        f.setAccessible(true);
        f.set(null, mbs);
        InstrumConfiguration.addStatReference("deploys_stats", new InstrumStats());
        connector = new Connector();
        mbs.registerMBean(connector, new ObjectNameFactory("com.sun.cacao").getObjectName(
            JMXConnectorServerMBean.class, "jmxmp"));
        connector.start();
    }

    private DeploymentDescriptor descriptor() throws Exception {
        return new Parser().getDeploymentDescriptor(DESCRIPTOR);
    }

    private void deploy() throws Exception {
        DeploymentDescriptor dd = descriptor();
        manager = Container.getCacaoObjectNameFactory().getObjectName(
            ModuleManagerMBean.class, dd.getName());
        ModuleManager mm = new ModuleManager(dd, manager);
        mbs.registerMBean(new StandardNotificationEmitterMBean(mm, ModuleManagerMBean.class) {
        }, manager);
        mm.unlock();
    }

    @AfterEach
    void undeploy() throws Exception {
        if (manager != null) {
            mbs.invoke(manager, "lock", null, null);
            mbs.unregisterMBean(manager);
        }
    }

    private static long stat(ObjectName name, String attribute) throws Exception {
        return ((Number) mbs.getAttribute(name, attribute)).longValue();
    }

    @Test
    void registersStatistics() throws Exception {
        deploy();
        Set names = mbs.queryNames(new ObjectName("com.sun.cacao.instrum:*"), null);
        assertTrue(names.contains(InstrumConfiguration.getObjectName(InstrumMBean.class, null)));
        assertTrue(names.contains(InstrumConfiguration.getStatObjectName("locks_stats")));
        assertTrue(names.contains(InstrumConfiguration.getStatObjectName("unlocks_stats")));
        assertTrue(names.contains(InstrumConfiguration.getStatObjectName("deploys_stats")));
        assertTrue(names.contains(InstrumConfiguration.getForwarderObjectName("jmxmp")));
    }

    @Test
    void forwarderCountsCallsAndConnections() throws Exception {
        deploy();
        ObjectName stats = InstrumConfiguration.getForwarderObjectName("jmxmp");
        JMXConnector client = JMXConnectorFactory.connect(connector.getAddress());
        MBeanServerConnection conn = client.getMBeanServerConnection();
        conn.getMBeanCount();
        conn.queryNames(null, null);
        assertThrows(InstanceNotFoundException.class,
            () -> conn.getAttribute(new ObjectName("none:type=none"), "A"));
        assertEquals(1, stat(stats, "FailedOperationsCount"));
        assertTrue(stat(stats, "OperationsCount") + stat(stats, "FailedOperationsCount") >= 3);
        assertEquals(1, stat(stats, "ConnectionsCount"));
        client.close();
        for (int i = 0; i < 50 && stat(stats, "ConnectionsCount") != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, stat(stats, "ConnectionsCount"));
    }

    @Test
    void countsLocksAndUnlocks() throws Exception {
        deploy();
        Manager m = new Manager(Container.getCacaoObjectNameFactory().getObjectName(
            ModuleManagerMBean.class, "com.sun.cacao.other"));
        mbs.registerMBean(new StandardNotificationEmitterMBean(m, ModuleManagerMBean.class) {
        }, m.getObjectName());
        m.unlock();
        m.lock();
        m.fail = true;
        m.unlock();
        mbs.unregisterMBean(m.getObjectName());
        ObjectName locks = InstrumConfiguration.getStatObjectName("locks_stats");
        ObjectName unlocks = InstrumConfiguration.getStatObjectName("unlocks_stats");
        assertEquals(1, stat(locks, "OperationsCount"));
        assertTrue(stat(locks, "OperationsDurationTime") > 0);
        assertEquals(1, stat(unlocks, "OperationsCount"));
        assertTrue(stat(unlocks, "OperationsDurationTime") > 0);
        assertEquals(1, stat(unlocks, "FailedOperationsCount"));
    }

    @Test
    void inactiveModuleIsDisabled() throws Exception {
        ContainerPrivate.getDefaultCacaoConfiguration().setProperty("instrum.active", "false");
        try {
            InstrumModule module = new InstrumModule(descriptor());
            module.unlock();
            assertEquals(OperationalStateEnum.DISABLED, module.getOperationalState());
            assertTrue(mbs.queryNames(new ObjectName("com.sun.cacao.instrum:*"), null).isEmpty());
        } finally {
            ContainerPrivate.getDefaultCacaoConfiguration().setProperty("instrum.active", "true");
        }
    }
}
