package com.sun.cacao.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.agent.mbm.MBeanInstanceManager;
import com.sun.cacao.agent.mbm.VirtualMBeanManager;
import com.sun.jdmk.JdmkMBeanServer;
import com.sun.jdmk.JdmkMBeanServerBuilder;

import java.util.HashSet;
import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerDelegate;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.StandardMBean;

import org.junit.jupiter.api.Test;

class DispatchInterceptorTest {

    public interface ThingMBean {
        int getValue();
    }

    public static class Thing extends StandardMBean
        implements ThingMBean, VirtualMBean {
        private final int value;

        Thing(int value) throws Exception {
            super(ThingMBean.class);
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void virtualMBeanActivate(ObjectName n, VirtualMBeanSupport s) {
        }
    }

    /** Serves test:type=Thing,id=N for N = 1..3, the value being N. */
    static class Things extends NotificationBroadcasterSupport
        implements MBeanInstanceManager {
        public ObjectName getObjectNamePattern() {
            return name("*");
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
        public Set queryNames(ObjectName pattern, QueryExp query) {
            Set names = new HashSet();
            for (int i = 1; i <= 3; i++) {
                if (pattern == null || pattern.apply(name("id=" + i))) {
                    names.add(name("id=" + i));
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
        public DynamicMBean createMBean(ObjectName n, Class[] t, Object[] v) {
            throw new UnsupportedOperationException();
        }
        public void deleteMBean(ObjectName name) {
            throw new UnsupportedOperationException();
        }
        public void unlock() {
        }
        public void lock() {
        }
    }

    static ObjectName name(String keys) {
        try {
            return new ObjectName("test:type=Thing," + keys);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Test
    void routesDomainCallsToVirtualMBeansWhileUnlocked() throws Exception {
        JdmkMBeanServer mbs = (JdmkMBeanServer) new JdmkMBeanServerBuilder()
            .newMBeanServer("D", null, new MBeanServerDelegate());
        DispatchInterceptor di = DispatchInterceptor.install(mbs);
        VirtualMBeanManager manager = new VirtualMBeanManager(
            di.getDomainDispatcher("test"), mbs, new Things());
        ObjectName all = new ObjectName("test:type=Thing,*");

        manager.unlock();
        assertEquals(3, mbs.queryNames(all, null).size());
        assertEquals(2, mbs.getAttribute(name("id=2"), "Value"));
        assertTrue(mbs.isRegistered(manager.getObjectName()));

        manager.lock();
        assertTrue(mbs.queryNames(all, null).isEmpty());
        assertThrows(InstanceNotFoundException.class,
                     () -> mbs.getAttribute(name("id=2"), "Value"));
        assertFalse(mbs.isRegistered(manager.getObjectName()));
    }

    @Test
    void knowsNoMBeanBeforeTheServerExists() {
        assertThrows(InstanceNotFoundException.class, () ->
            DispatchInterceptor.getDispatchInterceptor(null)
                .getMBeanInfo(name("id=1")));
    }
}
