// Stand-in for the original maker's JMX toolkit interceptor type
// (com.sun.jdmk.interceptor.MBeanServerInterceptor); no published build of it is used.
package com.sun.jdmk.interceptor;

import javax.management.MBeanServer;

/**
 * One link of the chain a {@link com.sun.jdmk.JdmkMBeanServer} passes every
 * call through: it takes the MBean server calls and either answers them or
 * hands them on.
 */
public interface MBeanServerInterceptor extends MBeanServer {
}
