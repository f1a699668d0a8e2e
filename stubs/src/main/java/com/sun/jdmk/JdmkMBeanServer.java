// Stand-in for the original maker's JMX toolkit MBean server (com.sun.jdmk.JdmkMBeanServer);
// no published build of it is used.
package com.sun.jdmk;

import com.sun.jdmk.interceptor.MBeanServerInterceptor;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;

/**
 * An MBean server whose calls all pass through a replaceable
 * {@link MBeanServerInterceptor}. Built by {@link JdmkMBeanServerBuilder}.
 */
public interface JdmkMBeanServer extends MBeanServer {

    /**
     * @return the delegate of this server, the source of its
     * registration notifications
     */
    MBeanServerDelegate getMBeanServerDelegate();

    /**
     * @return the interceptor every call currently goes to; at first the
     * JDK MBean server itself
     */
    MBeanServerInterceptor getMBeanServerInterceptor();

    /**
     * Route every later call to <code>interceptor</code>.
     * @throws IllegalArgumentException if <code>interceptor</code> is null
     */
    void setMBeanServerInterceptor(MBeanServerInterceptor interceptor);
}
