package com.sun.cacao.agent;

import javax.management.NotCompliantMBeanException;
import javax.management.NotificationEmitter;
import javax.management.StandardEmitterMBean;

/**
 * A standard MBean for an implementation that also sends notifications
 * itself: the management interface is <code>mbeanInterface</code> and the
 * notifications are those of the implementation.
 */
public abstract class StandardNotificationEmitterMBean
    extends StandardEmitterMBean {

    /**
     * @param implementation the MBean, which must implement
     * <code>mbeanInterface</code> and NotificationEmitter
     * @param mbeanInterface the management interface
     * @exception NotCompliantMBeanException if the interface is not a
     * compliant MBean interface or is not implemented
     * @exception ClassCastException if the implementation sends no
     * notifications
     */
    public StandardNotificationEmitterMBean(Object implementation,
                                            Class mbeanInterface)
        throws NotCompliantMBeanException {
        super(implementation, mbeanInterface,
              (NotificationEmitter) implementation);
    }
}
