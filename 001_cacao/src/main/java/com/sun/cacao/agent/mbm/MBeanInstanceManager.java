package com.sun.cacao.agent.mbm;

import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.NotificationBroadcaster;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Written by a module: lists, loads, creates and deletes the MBeans of one
 * type that a {@link VirtualMBeanManager} serves without registering them.
 * The MBeans it returns implement {@link com.sun.cacao.agent.VirtualMBean}.
 */
public interface MBeanInstanceManager extends NotificationBroadcaster {

    /**
     * @return the pattern all names of the managed MBeans match
     */
    ObjectName getObjectNamePattern();

    /**
     * @return the MBeanInfo shared by all managed MBeans
     */
    MBeanInfo getMBeanInfo();

    /**
     * @param name a managed MBean, or null for the type as a whole
     * @return the class loader of the MBean's class
     */
    ClassLoader getClassLoader(ObjectName name);

    /**
     * @return the names of the existing MBeans matching the pattern and
     * query (null for all)
     */
    Set queryNames(ObjectName pattern, QueryExp query);

    /**
     * @return the MBean of that name
     * @exception InstanceNotFoundException if there is none
     */
    DynamicMBean getMBean(ObjectName name) throws InstanceNotFoundException;

    /**
     * Create an MBean with the constructor of that signature.
     */
    DynamicMBean createMBean(ObjectName name, Class[] parameterTypes,
                             Object[] parameterValues)
        throws InstanceAlreadyExistsException, MBeanRegistrationException;

    void deleteMBean(ObjectName name)
        throws InstanceNotFoundException, MBeanRegistrationException;

    /**
     * Make the MBeans available.
     */
    void unlock() throws Exception;

    /**
     * Make the MBeans unavailable.
     */
    void lock() throws Exception;
}
