package com.sun.cacao.agent.auth.impl;

import com.sun.cacao.agent.auth.AccessControlDispatcher;
import com.sun.cacao.agent.auth.AccessControlActionEnum;
import com.sun.cacao.agent.auth.AccessControlMBean;
import com.sun.cacao.agent.auth.AccessController;
import com.sun.cacao.agent.auth.RolePrincipal;
import com.sun.cacao.agent.auth.UserPrincipal;
import com.sun.cacao.container.impl.ContainerPrivate;

import java.security.Principal;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;

/**
 * The container's access controller for users and roles. Root and the
 * container's own user may do anything; other users and roles may read
 * (see {@link AccessControlDispatcher#isReadAction}) and may write only
 * where the MBean class's <code>&lt;class&gt;.acl.properties</code> names
 * them (or <code>*</code>) under <code>write.&lt;member&gt;</code> or
 * <code>write</code>, as a comma separated list.
 */
public class AccessControl implements AccessController, AccessControlMBean {

    /**
     * Creates the access controller and adds it to the access controller
     * lists of UserPrincipal and RolePrincipal, in place of the one an
     * earlier start of the container added.
     */
    public AccessControl() {
	Map map = AccessControlDispatcher.getPrincipalMap();
	Class[] classes = {UserPrincipal.class, RolePrincipal.class};
	synchronized (map) {
	    for (int i = 0; i < classes.length; i++) {
		LinkedList list = (LinkedList) map.get(classes[i]);
		if (list == null) {
		    list = new LinkedList();
		    map.put(classes[i], list);
		}
		list.removeIf(c -> c instanceof AccessControl);
		list.add(this);
	    }
	}
    }

    public boolean checkMBeanPermission(Principal principal,
					ClassLoader classloader,
					String classname, String member,
					ObjectName objectName,
					AccessControlActionEnum action) {
	if (!(principal instanceof UserPrincipal)) {
	    return false;
	}
	int uid = ((UserPrincipal) principal).getUid();
	if (uid == 0 || (uid > 0 && uid == containerUid())) {
	    return true;
	}
	if (AccessControlDispatcher.isReadAction(action)) {
	    return true;
	}
	Properties acl = AccessControlDispatcher.getPropertiesForClass(
	    classname, "acl", classloader);
	if (acl == null) {
	    return false;
	}
	String writers = member == null ? null :
	    acl.getProperty("write." + member);
	if (writers == null) {
	    writers = acl.getProperty("write", "");
	}
	java.util.List names = Arrays.asList(writers.trim().split("\\s*,\\s*"));
	return names.contains("*") || names.contains(principal.getName());
    }

    private static int containerUid() {
	try {
	    return ContainerPrivate.getContainerProcessUid();
	} catch (RuntimeException e) {
	    // no container user configured (unit test)
	    return -1;
	}
    }
}
