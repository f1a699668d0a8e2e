package com.sun.cacao.agent;

import javax.management.DynamicMBean;
import javax.management.ObjectName;

/**
 * An MBean served by a virtual MBean interceptor instead of being
 * registered in the MBean server.
 */
public interface VirtualMBean extends DynamicMBean {

    /**
     * Called before the MBean is first used under a name.
     *
     * @param name the name the MBean is reached by
     * @param interceptor the interceptor serving it
     * @exception Exception if the MBean cannot serve under this name
     */
    void virtualMBeanActivate(ObjectName name, VirtualMBeanSupport interceptor)
        throws Exception;
}
