package com.sun.cacao.container.impl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.ObjectName;

/**
 * The<code>java.util.List</code> of <code>ObjectName</code>s
 * of modules in which the filter is interested in are entered
 * in the constructor of the filter.
 *
 *
 */

public class ModuleManagerNotificationFilter
    extends NotificationFilterSupport
    implements Serializable {


    private List names;

    /**
     * Constructs a filter accepting registration notifications of the
     * MBeans whose names are in the given list.
     */
    public ModuleManagerNotificationFilter(List objectNames) {
	// The list is kept by reference, so later changes to the caller's list change what this filter
	// accepts.
	names = objectNames;
	// Only registration notifications are enabled, so unregistration notifications are rejected in
	// the superclass check.
	enableType(MBeanServerNotification.REGISTRATION_NOTIFICATION);
		    
    }
    

    /**
     * Compares the specified notification
     * with the notification types enabled and the module list in
     * this filter.
     *
     * @param notif The notification to compare.
     *
     * @return  <CODE>true</CODE> if the specified notification is enabled,
     *          i.e. if the notification type is enabled and the source
     *          of the notification is in the list of modules.
     *          <BR><CODE>false</CODE> otherwise.
     */
    public boolean isNotificationEnabled(Notification notif) {

	// The superclass type check runs first, so the cast below only ever sees registration
	// notifications. A null list rejects everything.
	if ( super.isNotificationEnabled(notif) && names != null ) {

            Iterator iter = names.iterator();
            while (iter.hasNext()) {
		ObjectName objName = (ObjectName)iter.next();
		ObjectName source = ((MBeanServerNotification)notif).getMBeanName();
		// Null entries in the list are skipped. Matching uses exact ObjectName equality, not
		// patterns.
		if ( objName != null && objName.equals(source) )
		    return true;
	    }
	}
	return false;
    }

    private static final long serialVersionUID = 9153780665914331385L;
}
