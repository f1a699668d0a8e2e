/*
 * Exposes the container's runtime state as a management bean, and sends lifecycle notifications.
 * Uptime is measured from the time this instance was constructed. Memory figures come from the JVM
 * Runtime. Version, instance name, compatibility list and deploy statistics come from
 * ContainerPrivate, which also performs shutdown and abort. Each notification carries a sequence
 * number from one synchronized counter.
 */
package com.sun.cacao.impl;

import com.sun.cacao.CacaoMBean;
import com.sun.cacao.LifecycleNotification;
import com.sun.cacao.agent.auth.SecureNotificationBroadcasterSupport;
import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;

import java.util.Properties;
import java.util.logging.Logger;

import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;

public class Cacao extends SecureNotificationBroadcasterSupport implements
    CacaoMBean {

    /**
     * Static, but assigned by the constructor, so it stays null until the first instance is built.
     */
    private static Logger logger = null;    
    private long creationTime;
    /**
     * Changed only through generateSequenceNumber, so notifications are numbered 0, 1, 2 and so on
     * without gaps or repeats.
     */
    private long sequenceNumber = 0;

    public Cacao() {
        logger = Logger.getLogger("com.sun.cacao"); 
	creationTime = System.currentTimeMillis();
    }

    public String getVersion() {
	return ContainerPrivate.getVersion();
    }
    
    public long getUptime() {
        // Elapsed milliseconds: for example, created at 1000 and read at 4500 gives 3500.
        return System.currentTimeMillis() - this.creationTime;
    }
    
    /*
     * simple method to send a lifecycle notification.
     */

    public void sendLifecycleNotification(String type) {
        ObjectName objName = null;
        
	try {
            // Any exception from building the name or notification, or from sending it, is logged
            // at fine level and swallowed, so callers never see a failed send.
            objName = Container.getCacaoObjectNameFactory().
                getObjectName(CacaoMBean.class, null);
	    LifecycleNotification notif = new LifecycleNotification(type,
		objName, this.generateSequenceNumber());
            this.sendNotification(notif);
	} catch (Exception e) {
	    logger.fine("Invalid object name for shutdown notification");
	}
    }

    public void shutDown() {
	ContainerPrivate.shutDown();
    }

    public boolean isShuttingDown() {
        return ContainerPrivate.isShuttingDown();
    }

    public long getFreeMemory() {
	return Runtime.getRuntime().freeMemory();
    }

    public long getTotalMemory() {
	return Runtime.getRuntime().totalMemory();
    }

    public long getMaxMemory() throws UnsupportedOperationException {
        return Runtime.getRuntime().maxMemory();
    }

    /*
     * Computes the memory used by the JVM as total minus free memory,
     * retrying while the total memory changes between the two reads.
     * This is neither exact nor thread safe.
     */

    public long getUsedMemory() {
        Runtime.getRuntime();
        long total;
        long free;

        // Repeats while total memory changed during the reads. For example, total 100 and free 40,
        // with total still 100, gives 60. If total grew to 120 in between, both values are read
        // again.
        do {
            total = getTotalMemory();
            free = getFreeMemory();
        } while (getTotalMemory() != total);

        return (total - free);
    }

    public String getVersionCompatibilityList() {
        return ContainerPrivate.getProperty("cacao.version.compatibility.list");
    }

    public void gc() {
        System.gc();
    }

    public void abort() {
	ContainerPrivate.abort();
    }

    private synchronized long generateSequenceNumber() {
	// The post-increment returns the old value, so the first call yields 0.
	return sequenceNumber++;
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
	return new MBeanNotificationInfo[] {
            new MBeanNotificationInfo(new String[]{
                "com.sun.cacao.lifecycle.started",
                "com.sun.cacao.lifecycle.shutdown"},
	    "com.sun.cacao.LifecycleNotification",
	    "Module lifecycle notifications")};
    }

    public String getInstanceName() {
        return ContainerPrivate.getProperty("cacao.instance.name");
    }

    public Properties getSystemProperties() {
	return System.getProperties();
    }

    public String getStats() {
	return ContainerPrivate.getDeployStats();
    }
}
