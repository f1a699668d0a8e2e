package com.sun.cacao.agent;

import static com.sun.cacao.agent.mbm.Things.thing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.agent.mbm.Things;
import com.sun.cacao.agent.mbm.VirtualMBeanManager;
import com.sun.jdmk.JdmkMBeanServer;
import com.sun.jdmk.JdmkMBeanServerBuilder;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerDelegate;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class DispatchInterceptorTest {

    @Test
    void routesDomainCallsToVirtualMBeansWhileUnlocked() throws Exception {
        JdmkMBeanServer mbs = (JdmkMBeanServer) new JdmkMBeanServerBuilder()
            .newMBeanServer("D", null, new MBeanServerDelegate());
        DispatchInterceptor di = DispatchInterceptor.install(mbs);
        VirtualMBeanManager manager = new VirtualMBeanManager(
            di.getDomainDispatcher("things"), mbs, new Things());
        ObjectName all = new ObjectName("things:type=Thing,*");

        manager.unlock();
        assertEquals(3, mbs.queryNames(all, null).size());
        assertEquals(2, mbs.getAttribute(thing("id=2"), "Value"));
        assertTrue(mbs.isRegistered(manager.getObjectName()));

        manager.lock();
        assertTrue(mbs.queryNames(all, null).isEmpty());
        assertThrows(InstanceNotFoundException.class,
                     () -> mbs.getAttribute(thing("id=2"), "Value"));
        assertFalse(mbs.isRegistered(manager.getObjectName()));
    }

    @Test
    void knowsNoMBeanBeforeTheServerExists() {
        assertThrows(InstanceNotFoundException.class, () ->
            DispatchInterceptor.getDispatchInterceptor(null)
                .getMBeanInfo(thing("id=1")));
    }
}
