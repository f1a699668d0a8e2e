// Stand-in for the original maker's JMX toolkit MBean server builder
// (com.sun.jdmk.JdmkMBeanServerBuilder); no published build of it is used.
package com.sun.jdmk;

import com.sun.jdmk.interceptor.MBeanServerInterceptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;

/**
 * MBean server builder (named by <code>javax.management.builder.initial</code>)
 * building {@link JdmkMBeanServer}s: a JDK MBean server reached through a
 * replaceable interceptor, which at first is that JDK server itself.
 */
public class JdmkMBeanServerBuilder extends MBeanServerBuilder {

    public MBeanServer newMBeanServer(String defaultDomain, MBeanServer outer,
                                      MBeanServerDelegate delegate) {
        Server server = new Server(delegate);
        JdmkMBeanServer mbs = (JdmkMBeanServer) Proxy.newProxyInstance(
            JdmkMBeanServer.class.getClassLoader(),
            new Class[] {JdmkMBeanServer.class}, server);
        // MBeans registered in the JDK server see the outer server, so their
        // own calls go through the interceptor chain too.
        MBeanServer jdk = super.newMBeanServer(defaultDomain,
            outer == null ? mbs : outer, delegate);
        server.interceptor = (MBeanServerInterceptor) Proxy.newProxyInstance(
            MBeanServerInterceptor.class.getClassLoader(),
            new Class[] {MBeanServerInterceptor.class}, new Forward(jdk));
        return mbs;
    }

    /** Hands each call on to a target object. */
    private static class Forward implements InvocationHandler {
        private final Object target;

        Forward(Object target) {
            this.target = target;
        }

        Object target() {
            return target;
        }

        public Object invoke(Object proxy, Method m, Object[] args)
            throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                // identity semantics, so the server works as a map key
                switch (m.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return getClass().getName() + "@"
                    + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            try {
                return m.invoke(target(), args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /** The JdmkMBeanServer: its own members here, the rest to the interceptor. */
    private static class Server extends Forward {
        private final MBeanServerDelegate delegate;
        volatile MBeanServerInterceptor interceptor;

        Server(MBeanServerDelegate delegate) {
            super(null);
            this.delegate = delegate;
        }

        Object target() {
            return interceptor;
        }

        public Object invoke(Object proxy, Method m, Object[] args)
            throws Throwable {
            switch (m.getName()) {
            case "getMBeanServerDelegate": return delegate;
            case "getMBeanServerInterceptor": return interceptor;
            case "setMBeanServerInterceptor":
                if (args[0] == null) {
                    throw new IllegalArgumentException("null interceptor");
                }
                interceptor = (MBeanServerInterceptor) args[0];
                return null;
            default: return super.invoke(proxy, m, args);
            }
        }
    }
}
