package com.sun.cacao.agent.auth;

import java.security.PrivilegedAction;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.security.auth.Subject;

/**
 * A NotificationBroadcasterSupport that hands each notification to a
 * listener in the security context of the Subject that added the listener,
 * so listener code never runs with the rights of the code sending the
 * notification (often the container itself).
 */
public class SecureNotificationBroadcasterSupport
    extends NotificationBroadcasterSupport {

    /**
     * Listener to the Subject that added it (null if it had none: the
     * listener then runs without a Subject).
     */
    private final Map subjects = new WeakHashMap();

    public void addNotificationListener(NotificationListener listener,
					NotificationFilter filter,
					Object handback) {
	Subject subject =
	    Subject.getSubject(java.security.AccessController.getContext());
	synchronized (subjects) {
	    subjects.put(listener, subject);
	}
	super.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener)
	throws ListenerNotFoundException {
	super.removeNotificationListener(listener);
	synchronized (subjects) {
	    subjects.remove(listener);
	}
    }

    protected void handleNotification(final NotificationListener listener,
				      final Notification notif,
				      final Object handback) {
	Subject subject;
	synchronized (subjects) {
	    subject = (Subject) subjects.get(listener);
	}
	Subject.doAsPrivileged(subject, new PrivilegedAction() {
	    public Object run() {
		listener.handleNotification(notif, handback);
		return null;
	    }
	}, null);
    }
}
