package com.sun.cacao.container.impl;

import com.sun.cacao.ModuleManagerMBean;
import com.sun.cacao.ObjectNameFactoryInterface;
import com.sun.cacao.container.Container;

import java.io.Serializable;

import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.relation.MBeanServerNotificationFilter;

/**
 * Class to register an filter for ModuleManager<br>
 * Filter is associated with a pattern <br>
 * Accepts MBean server notifications related to MBeans matching the pattern.
 * 
 */
public class MBeanServerModuleManagerNotifFilter extends
        MBeanServerNotificationFilter implements Serializable {

    static final long serialVersionUID = 2414065777491848921L;

    /**
     * Object Name factory
     */
    ObjectNameFactoryInterface factory = Container.getCacaoObjectNameFactory();

    /**
     * Object name pattern
     */
    ObjectName pattern = factory.getObjectNamePattern(ModuleManagerMBean.class);

    /**
     * This method check if the notification given as parameter is enabled for
     * this filter. The notification type is not checked.<br>
     * The test to accept notification is:<br>
     * <ul>
     * <li> The source name of the notification must match the filter
     * pattern .
     * </ul>
     * 
     * @return Returns true if notification is allowed, false otherwise..
     * @param notification
     *            The notification to be sent.
     */
    @Override
    public boolean isNotificationEnabled(Notification notification) {
        // The cast assumes every notification is an MBeanServerNotification; any other kind throws
        // ClassCastException. The type is not checked, so registration and unregistration
        // notifications both pass when the name matches.
        ObjectName source = ((MBeanServerNotification) notification)
                .getMBeanName();
        // check if the object matches the pattern

        if (pattern.apply(source))
            return true;

        // Only the source name decides the result. Two MBeans that both match the ModuleManager
        // pattern are treated alike.
        return false;
    }
}
