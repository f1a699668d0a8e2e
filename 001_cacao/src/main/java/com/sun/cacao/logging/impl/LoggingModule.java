package com.sun.cacao.logging.impl;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.agent.StandardNotificationEmitterMBean;
import com.sun.cacao.logging.LoggingManagerMBean;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

/** 
 * Module that registers the logging manager MBean in the MBeanServer.
 */
public class LoggingModule extends Module {

    /**
     * domain for the logging module mbeans
     */
    public final static String DOMAIN = "com.sun.cacao.logging";

    /** Java logging */
    private static Logger logger = Logger.getLogger("com.sun.cacao.logging"); 

    /**
     * logging manager mbean object name
     */
    private ObjectName objectName;

    /**
     * logging manager instance 
     */
    private LoggingManager loggingManager;

    /**
     * Create the module
     */
    public LoggingModule(DeploymentDescriptor dd) {
	super(dd);
    }

    /**
     * Start the module. This does the actual work of registering and 
     * initializing the module.
     * 
     * @throws RuntimeException container internal error
     */
    protected void start() throws RuntimeException {
        try {
	    // stop() unregisters under this same name.
	    objectName = new ObjectNameFactory(getClass()).
		getObjectName(LoggingManagerMBean.class, null);
	    loggingManager = new LoggingManager();
            getMbs().registerMBean(
                new StandardNotificationEmitterMBean(
		    loggingManager, LoggingManagerMBean.class) { },
                objectName);
        } catch (Exception e) {
	    logger.log(Level.WARNING, "caught exception", e);
	    // Rethrown so the container sees that start failed; the cause is kept.
	    throw new RuntimeException(e.getMessage(), e);
	}
    }

    /**
     * Stop the module. This stops all services. After this call, the only
     * thing that is valid to do with this module is to destroy it. 
     * 
     * @throws RuntimeException container internal error
     */
    protected void stop() {
        try {
	    // Null when start() failed before the name was built, so stop() can run after a failed
	    // start.
	    if (objectName != null) {
		getMbs().unregisterMBean(objectName);
	    }
	    // Runs after unregistering, so no log notifications are emitted once the MBean is gone. A
	    // second stop() is harmless because cleanup() does nothing without a handler.
	    if (loggingManager != null) {
		// remove the notification handler of the logging manager
		loggingManager.cleanup();
	    }

	    // Reached only when both steps succeeded.
	    objectName = null;
        } catch (Exception e) {
	    logger.log(Level.WARNING, "caught exception", e);
	    throw new RuntimeException(e.getMessage(), e);
	}
    }

}
