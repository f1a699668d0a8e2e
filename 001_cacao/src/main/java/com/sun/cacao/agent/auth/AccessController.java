package com.sun.cacao.agent.auth;

import java.security.Principal;

import javax.management.ObjectName;

/**
 * Decides, for one principal, whether an action on an MBean is allowed.
 * Access controllers are listed per principal class in
 * {@link AccessControlDispatcher#getPrincipalMap()}.
 */
public interface AccessController {

    /**
     * @param principal the principal asking, or null for a request without
     * a subject
     * @param classloader the class loader of the MBean
     * @param classname the class name of the MBean; with the class loader it
     * locates the class's <code>.properties</code> files
     * @param member null, or the attribute or operation concerned
     * @param objectName the MBean accessed
     * @param action the kind of access
     * @return true if this controller grants the access
     * @exception SecurityException if this controller refuses outright
     */
    boolean checkMBeanPermission(Principal principal, ClassLoader classloader,
				 String classname, String member,
				 ObjectName objectName,
				 AccessControlActionEnum action)
	throws SecurityException;
}
