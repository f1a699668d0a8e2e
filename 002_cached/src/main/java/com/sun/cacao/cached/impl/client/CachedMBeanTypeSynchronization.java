/*
 * Sends the client's known cached MBean types to a server cache manager. It then waits for the
 * server to report, through notifications, each type that changed or was removed, and applies each
 * report to a CachedMBeanServerConnection. The constructor builds a typed proxy for the manager.
 * run attaches a listener to the manager's name before calling synchronizeCachedMBeanTypes, so
 * notifications sent during that call are kept. It then waits until every class name returned by
 * the call has been seen or the timeout passes, and removes the listener in every case.
 * Notifications reach the waiting thread through a queue guarded by its own monitor.
 */
package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.CachedMBeanType;
import com.sun.cacao.cached.impl.server.ServerCacheManagerMBean;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.IntrospectionException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class CachedMBeanTypeSynchronization {

    /** the logger instance */
    private Logger logger = Logger.getLogger(CachedMBeanTypeSynchronization.class.getPackage().getName());

    private final MBeanServerConnection mbsc;
    private final CachedMBeanServerConnection cmbsc;
    private final ObjectName scmON;
    private final ServerCacheManagerMBean scm;
    private final Set cachedMBeanTypes;
    private final long timeout;
    
    public CachedMBeanTypeSynchronization(MBeanServerConnection mbsc, ObjectName scmON,
                                          CachedMBeanServerConnection cmbsc,
                                          Set cachedMBeanTypes,
                                          long timeout) throws IOException {
        // A timeout of 0 is allowed. The wait loop's deadline then equals its start time, so the
        // loop never runs and run returns an empty set.
        if (timeout < 0) {
            throw new IllegalArgumentException("Illegal negative timeout: " + timeout);
        }
        try {
            // The final true makes the proxy a NotificationBroadcaster. Any failure here is
            // reported as an IOException with the original as its cause.
            scm = (ServerCacheManagerMBean)
                MBeanServerInvocationHandler.newProxyInstance(mbsc, scmON,
                                                              ServerCacheManagerMBean.class, true);
        } catch (Exception e) {
            IOException ioe = new IOException("Unable to get a proxy on " + 
                                              "the server cache manager: " + scmON);
            ioe.initCause(e);
            throw ioe;
        }
        this.cmbsc = cmbsc;
        this.mbsc = mbsc;
        this.scmON = scmON;
        this.cachedMBeanTypes = cachedMBeanTypes;
        this.timeout = timeout;
    }

    public Set run() throws Exception {

        Set synchronizedClasses = new HashSet();
        String[] classNames;
        int[] typeHashCodes;

        // With no types, null arrays are sent, and the server receives no class names or hashes.
        if (cachedMBeanTypes == null) {
            classNames = null;
            typeHashCodes = null;
        } else {
            // The two arrays run in parallel: index i holds one type's class name and its
            // hashCode. For example, two types give two arrays of length 2.
            int typeCount = cachedMBeanTypes.size();
            classNames = new String[typeCount];
            typeHashCodes = new int[typeCount];
            int i = 0;
            for (Iterator types = cachedMBeanTypes.iterator(); types.hasNext();) {
                CachedMBeanType type = (CachedMBeanType) types.next();
                classNames[i] = type.getClassName();
                typeHashCodes[i] = type.hashCode();
                i++;
            }
        }

        NotificationListener listener = null;

        try {
            ClientSynchro synchro = new ClientSynchro();
            // listener is assigned only after the add succeeds, so the finally block removes a
            // listener only if one was actually attached.
            mbsc.addNotificationListener(scmON, synchro, null, null);
            listener = synchro;

            // The returned class names are the ones the wait below must see before it can end
            // early.
            String[] serverClassnames = scm.synchronizeCachedMBeanTypes(classNames, typeHashCodes);

            logger.log(Level.FINE,
                       "Waiting {0} millisecond for cached mbean type synchronization of {1}",
                       new Object[] {String.valueOf(timeout), Arrays.asList(serverClassnames).toString()});

            // Blocks for up to timeout ms and applies the updates on this thread as they arrive.
            synchronizedClasses = synchro.wait(serverClassnames, timeout);

        } catch (UndeclaredThrowableException e) {
            // The proxy wraps undeclared checked exceptions. An IntrospectionException cause is
            // taken to mean the server lacks this operation, and run then returns an empty set
            // instead of failing.
            if (e.getCause() instanceof IntrospectionException) {
                logger.log(Level.FINE, "Type synchronization not supported by server side");
            } else {
                throw e;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (listener != null) {
                try {
                    // Only ListenerNotFoundException is caught here; any other exception from the
                    // removal propagates out of run.
                    mbsc.removeNotificationListener(scmON, listener);
                } catch (ListenerNotFoundException e) {
                    logger.log(Level.FINE, "Failed to remove notification listener on " + scmON, e);
                }
            }
        }

        return synchronizedClasses;
    }

    /** client-side notification listener */
    private class ClientSynchro implements NotificationListener {

        /**
         * Filled by handleNotification on the notification thread and drained by wait on the
         * caller's thread, with every access synchronized on the queue itself.
         */
        private final LinkedList queue = new LinkedList();

        public void handleNotification(Notification notification, Object handback) {
            if ("cached.mbean.type.changed".equals(notification.getType())) {
                CachedMBeanType cachedMBeanType = (CachedMBeanType) notification.getUserData();
                enqueueTypeForUpdate(cachedMBeanType);
            } else if ("cached.mbean.type.removed".equals(notification.getType())) {
                // A removal carries only the class name. It is wrapped in a type that holds just
                // that name, and wait treats a type whose MBeanInfo is null as a removal.
                String className = (String) notification.getUserData();
                CachedMBeanType dummy = new CachedMBeanType();
                dummy.setClassName(className);
                enqueueTypeForUpdate(dummy);
            }
        }

        private void enqueueTypeForUpdate(CachedMBeanType cachedMBeanType) {
            synchronized(queue) {
                queue.addLast(cachedMBeanType);
                // Wakes the thread blocked in wait so it can dequeue the new entry.
                queue.notify();
            }    
        }

        /** wait for each classname to be synchronized */
        private Set wait(String[] classnames, long timeout) {

            Set synchronizedClassnames = new HashSet(classnames.length);
            Set notSynchronized = new HashSet();

            notSynchronized.addAll(Arrays.asList(classnames));
            
            // The deadline is fixed once, so processing time and spurious wakeups count against
            // the same budget.
            final long maxEndTime =  System.currentTimeMillis() + timeout;

            try {
                long currentTime = System.currentTimeMillis();
                while (! notSynchronized.isEmpty() && currentTime < maxEndTime) {
                    CachedMBeanType newType = null;
                    synchronized(queue) {
                        if (queue.isEmpty()) {
                            // Sleeps for the remaining time, which is always positive here because
                            // of the loop condition. The entry is dequeued on the next pass after
                            // the time is re-checked.
                            queue.wait(maxEndTime - currentTime);
                        } else {
                            newType = (CachedMBeanType) queue.removeFirst();
                        }
                    }
                    // The update is applied outside the queue lock, so handleNotification is not
                    // blocked while the connection changes its types.
                    if (newType != null) {
                        if (newType.getMBeanInfo()==null) {
                            logger.log(Level.FINEST, "Removing cached mbean type: {0}", new Object[] {newType.getClassName()});
                            cmbsc.removeCachedMBeanType(newType.getClassName(), true);
                        } else {
                            logger.log(Level.FINEST, "Updating cached mbean type: {0}", new Object[] {newType});
                            cmbsc.updateCachedMBeanType(newType);
                        }
                        String classname = newType.getClassName();
                        // Types that were not in the server's list are still applied and added to
                        // the result. For example, with a list of [A] and notifications for B then
                        // A, both are applied, the result is {A, B}, and the loop ends after A.
                        notSynchronized.remove(newType.getClassName());
                        synchronizedClassnames.add(classname);
                    }
                    currentTime = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                // Reset the interrupted status
                Thread.currentThread().interrupt();
            }

            // Class names still missing at the deadline are only logged; they are not treated as
            // an error.
            if (! notSynchronized.isEmpty()) {
                logger.log(Level.FINE, "Cached mbean type synchronization timeout: missing {0}",
                           new Object[] {notSynchronized});
            }

            return synchronizedClassnames;
        }
    }
}
