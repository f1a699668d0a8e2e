/*
 * Management interface of a manager of virtual MBeans. Besides the members of
 * VirtualMBeanSupportMBean, it exposes the pattern its MBeans match, creation and deletion by
 * name, a refresh by pattern, and bulk attribute reads.
 */
package com.sun.cacao.agent.mbm;

import com.sun.cacao.agent.VirtualMBeanSupportMBean;

import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Management interface of a manager of virtual MBeans.
 *
 * @see VirtualMBeanManager
 */
public interface MBeanManagerMBean extends VirtualMBeanSupportMBean {

    ObjectName getObjectNamePattern();

    /**
     * Returns nothing, unlike MBeanInstanceManager.createMBean, so a caller gets no reference to
     * the new MBean, only the declared exceptions on failure.
     */
    void createMBean(ObjectName name, Class[] parameterTypes,
                     Object[] parameterValues)
        throws InstanceAlreadyExistsException, MBeanRegistrationException;

    void deleteMBean(ObjectName name)
        throws InstanceNotFoundException, MBeanRegistrationException;

    void refresh(ObjectName objectNamePattern, boolean attributesOnly);

    Map getBulkAttributes(String[] attributeNames, ObjectName pattern,
                          QueryExp query);
}
