package com.sun.cacao.agent;

import com.sun.cacao.element.ElementMBean;

import javax.management.ObjectName;

/**
 * Management interface of a virtual MBean interceptor.
 */
public interface VirtualMBeanSupportMBean extends ElementMBean {

    /**
     * @return the patterns of the names of the MBeans this interceptor serves
     */
    ObjectName[] getManagedObjectNamePatterns();

    boolean isJMX12RegistrationNotificationCompliant();

    void setJMX12RegistrationNotificationCompliant(boolean value);
}
