package com.sun.cacao.agent.mbm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.agent.DispatchInterceptor;
import com.sun.cacao.agent.VirtualMBean;
import com.sun.cacao.agent.VirtualMBeanSupport;
import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A module of the embedded container serving the MBeans "things:type=Thing,id=N"
 * through a VirtualMBeanManager, reached through the cacao-jmxmp client.
 */
class VirtualMBeanManagerTest {

    public interface ThingMBean {
        int getSquare();
    }

    public static class Thing extends StandardMBean implements ThingMBean, VirtualMBean {
        private final int id;

        Thing(int id) throws Exception {
            super(ThingMBean.class);
            this.id = id;
        }

        public int getSquare() {
            return id * id;
        }

        public void virtualMBeanActivate(ObjectName n, VirtualMBeanSupport s) {
        }
    }

    /** Serves one Thing per id, ids 1 to 3 at first. */
    public static class ThingsModule extends Module {
        private final Set ids = new TreeSet(Set.of(1, 2, 3));

        private VirtualMBeanManager manager;

        public ThingsModule(DeploymentDescriptor descriptor) {
            super(descriptor);
        }

        protected void start() {
            manager = new VirtualMBeanManager(DispatchInterceptor.getDispatchInterceptor(
                getMbs()).getDomainDispatcher(getDomainName()), getMbs(), new Things());
            try {
                manager.unlock();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected void stop() {
            try {
                manager.lock();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        class Things extends NotificationBroadcasterSupport implements MBeanInstanceManager {
            public ObjectName getObjectNamePattern() {
                return thing("*");
            }

            public MBeanInfo getMBeanInfo() {
                try {
                    return new Thing(0).getMBeanInfo();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            public ClassLoader getClassLoader(ObjectName name) {
                return getClass().getClassLoader();
            }

            public synchronized Set queryNames(ObjectName pattern, QueryExp query) {
                Set names = new TreeSet();
                for (Object id : ids) {
                    if (pattern == null || pattern.apply(thing("id=" + id))) {
                        names.add(thing("id=" + id));
                    }
                }
                return names;
            }

            public DynamicMBean getMBean(ObjectName name) throws InstanceNotFoundException {
                try {
                    return new Thing(Integer.parseInt(name.getKeyProperty("id")));
                } catch (Exception e) {
                    throw new InstanceNotFoundException(name.toString());
                }
            }

            public synchronized DynamicMBean createMBean(ObjectName name, Class[] t, Object[] v)
                throws InstanceAlreadyExistsException {
                if (!ids.add(Integer.valueOf(name.getKeyProperty("id")))) {
                    throw new InstanceAlreadyExistsException(name.toString());
                }
                try {
                    return getMBean(name);
                } catch (InstanceNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }

            public synchronized void deleteMBean(ObjectName name)
                throws InstanceNotFoundException {
                if (!ids.remove(Integer.valueOf(name.getKeyProperty("id")))) {
                    throw new InstanceNotFoundException(name.toString());
                }
            }

            public void unlock() {
            }

            public void lock() {
            }
        }
    }

    static ObjectName thing(String keys) {
        try {
            return new ObjectName("things:type=Thing," + keys);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Test
    void moduleServesVirtualMBeansToClients(@TempDir Path dir) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("sh", "src/main/instance/mkinstance.sh",
            "-c", dir.toString(), String.valueOf(port)).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process p = pb.start();
        try (OutputStream in = p.getOutputStream()) {
            in.write("s3cret-pw\n".getBytes());
        }
        assertEquals(0, p.waitFor());
        Path descriptor = Files.writeString(dir.resolve("things.xml"),
            "<!DOCTYPE module SYSTEM \"urn:sun:n1:cacao:module:dtd:1_1\">"
            + "<module name=\"things\"><module-class>" + ThingsModule.class.getName()
            + "</module-class></module>");
        ContainerPrivate.start(dir.toString(), "s3cret-pw");
        try {
            ObjectName module = Container.deployModule(descriptor.toUri().toURL());
            Map<String, Object> env = new HashMap<>();
            env.put("com.sun.cacao.wellknown", "true");
            env.put("com.sun.cacao.trustserver", "true");
            env.put("com.sun.cacao.saslid", System.getProperty("user.name"));
            env.put("com.sun.cacao.saslpass", "s3cret-pw");
            MBeanServerConnection c = JMXConnectorFactory.connect(new JMXServiceURL(
                "service:jmx:cacao-jmxmp://127.0.0.1:" + port + "/"), env)
                .getMBeanServerConnection();
            ObjectName manager = new ObjectNameFactory("things")
                .getObjectName(MBeanManagerMBean.class, "Thing");
            ObjectName all = new ObjectName("things:*");

            assertEquals(Set.of(thing("id=1"), thing("id=2"), thing("id=3"), manager),
                         c.queryNames(all, null));
            assertEquals(9, c.getAttribute(thing("id=3"), "Square"));

            c.invoke(manager, "createMBean", new Object[] {thing("id=4"), null, null},
                new String[] {ObjectName.class.getName(), Class[].class.getName(),
                              Object[].class.getName()});
            assertEquals(16, c.getAttribute(thing("id=4"), "Square"));
            c.invoke(manager, "deleteMBean", new Object[] {thing("id=1")},
                new String[] {ObjectName.class.getName()});
            assertThrows(InstanceNotFoundException.class,
                         () -> c.getAttribute(thing("id=1"), "Square"));
            // the MBean server's own calls reach the manager, which refuses them
            assertThrows(MBeanRegistrationException.class,
                         () -> c.unregisterMBean(thing("id=2")));
            assertThrows(MBeanRegistrationException.class, () -> c.createMBean(
                Thing.class.getName(), thing("id=5"), new Object[0], new String[0]));
            assertEquals(4, c.queryNames(all, null).size());

            c.invoke(module, "lock", null, null);
            assertTrue(c.queryNames(all, null).isEmpty());
        } finally {
            ContainerPrivate.stop();
        }
    }
}
