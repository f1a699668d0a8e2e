package com.sun.cacao;

import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.MBeanServerModuleManagerNotifFilter;
import com.sun.cacao.element.AvailabilityStatusEnum;
import com.sun.cacao.element.ElementSupport;
import com.sun.cacao.element.OperationalStateEnum;

import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Base class of the container modules. A module is created by its ModuleManager from its
 * deployment descriptor, started when unlocked and stopped when locked. It listens to the
 * registration of module managers: while a module it depends on is not deployed, it is DISABLED
 * with the DEPENDENCY availability status.
 */
public abstract class Module extends ElementSupport implements NotificationListener {

    private final DeploymentDescriptor descriptor;

    public Module(DeploymentDescriptor descriptor) {
        super(null);
        this.descriptor = descriptor;
        if (!dependenciesDeployed()) {
            availabilityStatusSetAdd(AvailabilityStatusEnum.DEPENDENCY);
            setOperationalState(OperationalStateEnum.DISABLED);
        }
    }

    public DeploymentDescriptor getDeploymentDescriptor() {
        return descriptor;
    }

    /**
     * @return the MBean server of the container
     */
    public MBeanServer getMbs() {
        return Container.getMbs();
    }

    /**
     * @return the domain of the module's MBeans, the module name
     */
    public String getDomainName() {
        return descriptor.getName();
    }

    /**
     * @return the filter of the MBean server notifications this module listens to: those about
     * module managers
     */
    public NotificationFilter getFilter() {
        return new MBeanServerModuleManagerNotifFilter();
    }

    /**
     * Disables the module when the manager of a module it depends on goes, and enables it again
     * once all of them are back and no other status is set.
     */
    public void handleNotification(Notification notification, Object handback) {
        if (!(notification instanceof MBeanServerNotification)
            || !dependsOn(((MBeanServerNotification) notification).getMBeanName())) {
            return;
        }
        if (MBeanServerNotification.UNREGISTRATION_NOTIFICATION.equals(
            notification.getType())) {
            availabilityStatusSetAdd(AvailabilityStatusEnum.DEPENDENCY);
            setOperationalState(OperationalStateEnum.DISABLED);
        } else if (dependenciesDeployed()
            && availabilityStatusSetRemove(AvailabilityStatusEnum.DEPENDENCY)
            && getAvailabilityStatusSet().isEmpty()) {
            setOperationalState(OperationalStateEnum.ENABLED);
        }
    }

    private boolean dependsOn(ObjectName managerName) {
        Iterator iter = descriptor.getDependencies().iterator();
        while (iter.hasNext()) {
            if (managerName.equals(getManagerName((Dependency) iter.next()))) {
                return true;
            }
        }
        return false;
    }

    private boolean dependenciesDeployed() {
        Iterator iter = descriptor.getDependencies().iterator();
        while (iter.hasNext()) {
            if (!getMbs().isRegistered(getManagerName((Dependency) iter.next()))) {
                return false;
            }
        }
        return true;
    }

    private static ObjectName getManagerName(Dependency dependency) {
        return Container.getCacaoObjectNameFactory().getObjectName(
            ModuleManagerMBean.class, dependency.getModuleName());
    }
}
