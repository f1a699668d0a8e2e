package com.sun.cacao.instrum.impl;

import com.sun.cacao.ModuleManagerMBean;
import com.sun.cacao.common.instrum.InstrumStatsMBean;
import com.sun.cacao.common.instrum.impl.InstrumConfiguration;
import com.sun.cacao.common.instrum.impl.InstrumStats;
import com.sun.cacao.common.instrum.impl.InstrumTimes;
import com.sun.cacao.container.Container;
import com.sun.cacao.element.AdministrativeStateEnum;
import com.sun.cacao.impl.AttributeChangeRequestNotification;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Statistics of the administrative state changes of every module manager to one state, LOCKED or
 * UNLOCKED. An operation is timed from the manager's attribute change request notification to
 * its change of administrative state; a failure notification counts a failed operation.
 */
public class InstrumLifecycleStat extends InstrumStats implements NotificationListener {

    private static final String REQUESTED = "com.sun.cacao.AttributeChangeRequest.requested";

    private final AdministrativeStateEnum state;

    /**
     * Request times of the changes under way, by manager name.
     */
    private final Map requests = new HashMap();

    private MBeanServer mbs = null;

    private ObjectName objectName = null;

    private ObjectName managers = null;

    /**
     * @param state the administrative state whose changes are counted
     */
    public InstrumLifecycleStat(AdministrativeStateEnum state) {
        this.state = state;
    }

    /**
     * Registers these statistics under the given instance name and follows the module managers
     * registered now and later.
     */
    public void init(MBeanServer mbs, String instanceName) {
        this.mbs = mbs;
        managers = Container.getCacaoObjectNameFactory().getObjectNamePattern(
            ModuleManagerMBean.class);
        try {
            objectName = InstrumConfiguration.getStatObjectName(instanceName);
            mbs.registerMBean(new StandardMBean(this, InstrumStatsMBean.class) {
            }, objectName);
            mbs.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, this, null, null);
        } catch (Exception e) {
            throw new RuntimeException("cannot register " + instanceName, e);
        }
        Iterator i = mbs.queryNames(managers, null).iterator();
        while (i.hasNext()) {
            listen((ObjectName) i.next());
        }
    }

    /**
     * Stops following the module managers and unregisters these statistics.
     */
    public void fini() {
        try {
            mbs.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME, this);
        } catch (Exception e) {
            // not listening
        }
        Iterator i = mbs.queryNames(managers, null).iterator();
        while (i.hasNext()) {
            try {
                mbs.removeNotificationListener((ObjectName) i.next(), this);
            } catch (Exception e) {
                // a manager registered while init was listening to nothing
            }
        }
        try {
            mbs.unregisterMBean(objectName);
        } catch (Exception e) {
            // already gone
        }
    }

    private void listen(ObjectName manager) {
        try {
            mbs.addNotificationListener(manager, this, null, null);
        } catch (Exception e) {
            // the manager is gone already: nothing to follow
        }
    }

    public void handleNotification(Notification n, Object handback) {
        Object source = n.getSource();
        if (n instanceof MBeanServerNotification) {
            ObjectName name = ((MBeanServerNotification) n).getMBeanName();
            if (managers.apply(name)) {
                if (MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(n.getType())) {
                    listen(name);
                } else {
                    synchronized (requests) {
                        requests.remove(name);
                    }
                }
            }
        } else if (n instanceof AttributeChangeRequestNotification) {
            if (!state.equals(((AttributeChangeRequestNotification) n).getRequestedState())) {
                return;
            }
            synchronized (requests) {
                if (REQUESTED.equals(n.getType())) {
                    requests.put(source, Long.valueOf(InstrumTimes.getNsTime()));
                    return;
                }
                // failed: the state change that follows is no success
                requests.remove(source);
            }
            incrNumberOfFailedOperations();
        } else if (n instanceof AttributeChangeNotification
            && state.equals(((AttributeChangeNotification) n).getNewValue())) {
            Long start;
            synchronized (requests) {
                start = (Long) requests.remove(source);
            }
            if (start != null) {
                updateTimes(InstrumTimes.getNsTime() - start.longValue());
                incrNumberOfOperations();
            }
        }
    }
}
