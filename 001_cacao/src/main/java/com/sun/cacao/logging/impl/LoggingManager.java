/*
 * Exposes the java.util.logging loggers through the MBean interface. It lists the known logger
 * names with their levels, sets a logger's level by name, and reference-counts one
 * NotificationLogHandler on the root logger that turns log records into JMX notifications. Each
 * logger it lists or changes is also stored in the static loggers map, which every instance shares
 * under its own lock. Calls to addNotificationHandler and removeNotificationHandler are meant to
 * be paired. cleanup detaches the handler whatever the count.
 */
package com.sun.cacao.logging.impl;

import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.agent.auth.SecureNotificationBroadcasterSupport;
import com.sun.cacao.logging.LoggingManagerMBean;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;

/** This class provides an implementation for the LoggingManagerMBean */
public class LoggingManager
    extends SecureNotificationBroadcasterSupport
     implements LoggingManagerMBean {


    /** Java logging */
    private static Logger logger = Logger.getLogger("com.sun.cacao.logging"); 

    // All Loggers created by the LoggingManager
    private static HashMap loggers = new HashMap();

    public LoggingManager() {
    }

    // implements the NotificationBroadcaster interface
    public MBeanNotificationInfo[] getNotificationInfo()   {
        return 
            new MBeanNotificationInfo[] { 
                new MBeanNotificationInfo(
                    new String[] {  
			"com.sun.cacao.logging.newlogrecord"
		    },
                    "javax.management.Notification",
                    "Logging new record notification") };
    }

    /**
     * Builds a new name-to-level map on each call from the names LogManager currently knows. Names
     * whose logger lookup returns null are skipped. A null level in the map means the logger takes
     * its parent's level.
     */
    public Map getKnownLoggers() {
	Map map  = new HashMap();
	LogManager manager = LogManager.getLogManager();
	Enumeration enumeration = manager.getLoggerNames();
	while (enumeration.hasMoreElements()) {
	    String name = (String)enumeration.nextElement();
	    Logger logger = manager.getLogger(name);
	    if (logger != null) {
		// make sure it's in the list
		synchronized (loggers) {
		    Logger oldlogger = (Logger)loggers.get(name);
		    if (oldlogger == null) {
			loggers.put(name, logger);
		    }
		}
		// return name/level mapping
		map.put(name, logger.getLevel());
	    }
	}
	return map;
    }

    /**
     * The logger is put in the map before its level is parsed, so it stays recorded even if
     * parsing fails.
     */
    public void setLoggerLevel(String name, String level) 
	throws IllegalArgumentException {
	Logger logger = Logger.getLogger(name);
	// make sure it's in the list
	synchronized (loggers) {
	    Logger oldlogger = (Logger)loggers.get(name);
	    if (oldlogger == null) {
		loggers.put(name, logger);
	    }
	}
	// A null level or the text "null" in any case clears the level so the logger inherits again.
	// Any other value goes to Level.parse, which accepts names such as "FINE" or numbers such as
	// "500" and throws IllegalArgumentException otherwise.
	if ((level == null) || (level.compareToIgnoreCase("null") == 0)) {
	    logger.setLevel(null);
	} else {
	    logger.setLevel(Level.parse(level));
	}
    }

    /**
     * One handler shared by all callers. It is created on the first add and dropped when the count
     * returns to zero.
     */
    private NotificationLogHandler notifLogHandler = null;
    /**
     * Number of adds not yet matched by removes.
     */
    private int enableCounter = 0;

    // implements the LoggingManagerMBean interface    
    public synchronized void addNotificationHandler() {
        try {
	    // Only the first add creates and attaches the handler; later adds just raise the count.
	    // For example, two adds and then one remove leave the count at 1 and the handler still
	    // attached.
	    if (notifLogHandler == null) {
  	        ObjectNameFactory onf = new ObjectNameFactory("com.sun.cacao.logging");
		ObjectName on = onf.getObjectName(LoggingManagerMBean.class, null);
		notifLogHandler = new NotificationLogHandler(this, on);
		Logger.getLogger("").addHandler(notifLogHandler);
		logger.finest("New logger handler added successfully");
	    }
            enableCounter++;
            logger.log(Level.FINEST, "EnableCounter is now {0}", 
                       new Integer(enableCounter));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "caught exception", ex);
        }
    }
    
    public synchronized void removeNotificationHandler() {
        enableCounter--;
        logger.log(Level.FINEST, "EnableCounter is now {0}", 
                   new Integer(enableCounter));
        // The handler is detached only when the count reaches exactly zero.
        if (enableCounter == 0) {
            try {
                Logger.getLogger("").removeHandler(notifLogHandler);
                logger.finest("logger handler removed successfully");
            } catch (Exception ex) {
                logger.log(Level.WARNING, "caught exception", ex);
            }
            notifLogHandler = null;
        }
    }

    public int getNotificationHandlerCount() {
       return enableCounter;
    } 

    /**
     * Setting the count to 1 makes the following remove bring it to zero, so the handler is
     * detached no matter how many adds are outstanding.
     */
    public synchronized void cleanup() {
        if (notifLogHandler != null) {
           // force removing handler
           enableCounter = 1;
           removeNotificationHandler();
        }
    } 
}
