/*
 * Deploys a module into an embedded container that serves the Things through a
 * VirtualMBeanManager. Through the well-known login of the cacao-jmxmp client, the test lists and
 * reads the Things and creates and deletes one through the manager's own operations. It also
 * checks that direct registration calls on the MBean server are refused, and that locking the
 * module removes every Thing and the manager itself.
 */
package com.sun.cacao.agent.mbm;

import static com.sun.cacao.agent.mbm.Things.thing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Instances;
import com.sun.cacao.Module;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.agent.DispatchInterceptor;
import com.sun.cacao.agent.mbm.Things.Thing;
import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A module of the embedded container serving the MBeans "things:type=Thing,id=N"
 * through a VirtualMBeanManager, reached through the cacao-jmxmp client.
 */
class VirtualMBeanManagerTest {

    /** Serves the Things. */
    public static class ThingsModule extends Module {
        private VirtualMBeanManager manager;

        public ThingsModule(DeploymentDescriptor descriptor) {
            super(descriptor);
        }

        /**
         * Ties the manager to the dispatcher of this module's domain and to a new Things, then
         * unlocks it; checked failures are rethrown unchecked because start() declares none.
         */
        protected void start() {
            manager = new VirtualMBeanManager(DispatchInterceptor.getDispatchInterceptor(
                getMbs()).getDomainDispatcher(getDomainName()), getMbs(), new Things());
            try {
                manager.unlock();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Locking the manager is what withdraws the Things and the manager, as the test's last
         * assertions check.
         */
        protected void stop() {
            try {
                manager.lock();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    void moduleServesVirtualMBeansToClients(@TempDir Path dir) throws Exception {
        int port = Instances.instance(dir);
        // The system identifier is the module DTD's, which DeploymentDescriptorHandler resolves
        // from the class path; the descriptor gives only the module name and class.
        Path descriptor = Files.writeString(dir.resolve("things.xml"),
            "<!DOCTYPE module SYSTEM \"urn:sun:n1:cacao:module:dtd:1_1\">"
            + "<module name=\"things\"><module-class>" + ThingsModule.class.getName()
            + "</module-class></module>");
        ContainerPrivate.start(dir.toString(), Instances.SECRET);
        try {
            ObjectName module = Container.deployModule(descriptor.toUri().toURL());
            MBeanServerConnection c = Instances.wellKnown(port, Instances.SECRET)
                .getMBeanServerConnection();
            ObjectName manager = new ObjectNameFactory("things")
                .getObjectName(MBeanManagerMBean.class, "Thing");
            ObjectName all = new ObjectName("things:*");

            // The three initial Things plus the manager make the four names under things:*.
            assertEquals(Set.of(thing("id=1"), thing("id=2"), thing("id=3"), manager),
                         c.queryNames(all, null));
            assertEquals(9, c.getAttribute(thing("id=3"), "Square"));

            // Goes through the manager's createMBean operation, so Things.createMBean adds id 4
            // and its Square reads 16.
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
            // Ids 2, 3 and 4 plus the manager make four, so neither refused call changed the set.
            assertEquals(4, c.queryNames(all, null).size());

            // Locks the module through the client, which is expected to stop it and so lock its
            // manager.
            c.invoke(module, "lock", null, null);
            assertTrue(c.queryNames(all, null).isEmpty());
            assertThrows(InstanceNotFoundException.class,
                         () -> c.getAttribute(thing("id=2"), "Square"));
            assertFalse(c.isRegistered(manager));
        } finally {
            // Stops the container even when an assertion fails, so it does not outlive the test.
            ContainerPrivate.stop();
        }
    }
}
