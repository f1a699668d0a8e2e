package com.sun.cacao;

import javax.management.ObjectName;

/**
 * Builds the object names of the MBeans of a domain from their management interface.
 */
public interface ObjectNameFactoryInterface {

    /**
     * Returns domain:type=&lt;type&gt;,instance="&lt;instance&gt;", without the instance key when
     * instance is null. The type is the interface's static TYPE field if it has one, else the
     * interface name.
     *
     * @exception IllegalArgumentException if the name is not a valid object name
     */
    ObjectName getObjectName(Class mbeanInterface, String instance)
        throws IllegalArgumentException;

    /**
     * Returns the pattern domain:type=&lt;type&gt;,* matching every instance of the interface.
     *
     * @exception IllegalArgumentException if the name is not a valid object name
     */
    ObjectName getObjectNamePattern(Class mbeanInterface)
        throws IllegalArgumentException;
}
