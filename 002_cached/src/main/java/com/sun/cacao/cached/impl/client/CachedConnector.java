/*
 * Wraps a JMX connector built from a service URL and hands out one CachedMBeanServerConnection,
 * whose cache is synchronized with the remote MBean server whenever the wrapped connector is
 * connected. The constructor reads tuning keys from the environment map. connect() then either
 * synchronizes at once or starts background polling. Lost-notification, closed and failed
 * notifications from the wrapped connector reach handleNotification, which flags the connector for
 * rebuild and starts polling. Polling is done by the inner ReconnectTask on a Timer and task pool
 * shared by every instance; each run calls doReconnect and cancels itself on success. State
 * crosses threads through the instance lock, a separate lock around the wrapped connector, and the
 * task's own monitor, which guards its status.
 */
package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.impl.server.ScheduledTask;
import com.sun.cacao.cached.impl.server.Task;
import com.sun.cacao.cached.impl.server.TaskPool;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * This class proxies an underlying JMXConnector and provides access to the
 * CachedMBeanServerConnection. It offers client cacheability support.
 *
 * Optionally the connector will proactively try to reconnect in case it
 * is disconnected.
 */
public class CachedConnector implements JMXConnector, NotificationListener {
    
    // Logger
    private static Logger logger =
        Logger.getLogger(CachedConnector.class.getPackage().getName());
    // Class name for logging
    private static final String LOG_CLASS =
        CachedConnector.class.getName();
    
    // The timer that schedules the reconnect task
    private final static Timer reconnectScheduler = new Timer();

    // The TaskPool
    private final static TaskPool reconnectTaskPool = new TaskPool(3, "cache-connect");
    
    // Configuration parameters
    private JMXServiceURL subConnectorAddress = null;
    /**
     * Holds the caller's own map when one was passed, so later merges in connect(Map) write into
     * that map; a null argument is replaced by an empty HashMap.
     */
    private Map  environment = null;
    /**
     * Milliseconds used as both the first delay and the period of the reconnect Timer: with 10000,
     * the first attempt comes 10 s after polling starts, then one every 10 s.
     */
    private int  reconnectInterval = 10000;
    /**
     * Number of failed attempts tolerated before the persistent status goes OFFLINE; zero or less
     * makes doDisconnect set it OFFLINE at once.
     */
    private int  persistentStatusPreserveRetries = 3;
    /**
     * Either this flag or disconnectedInit makes connect() skip the synchronous attempt and go
     * straight to polling.
     */
    private boolean asynchronousInit = false;
    /**
     * Also turns reconnection off on the cache manager in connect(), so the polling task keeps
     * running but skips doReconnect.
     */
    private boolean disconnectedInit = false;
    /**
     * Defaults to localhost, otherwise comes from the environment or the service URL host; in this
     * class it is used only in log messages.
     */
    private String serverHostName = "localhost";
    
    
    // Underlying JMX Connection with added cacheability support
    private CachedMBeanServerConnection connection = null;
    
    // Underlying JMX Connector
    private JMXConnector wrappedConnector = null;
    
    // Counters
    private Counter connectionFailureCnt;
    /**
     * Incremented on each NOTIFS_LOST notification, while connectionFailureCnt counts CLOSED and
     * FAILED ones.
     */
    private Counter notificationLostCnt;
    
    /**
     * Guards closing and replacing wrappedConnector, which both handleNotification and
     * resetConnection() do; the notification path takes only this lock, not the instance lock.
     */
    private Object wrappedConnectorLock = new Object();

    
    /**
     * Set once, under the instance lock, by close(); connect, getMBeanServerConnection,
     * resetConnection and startReconnectPolling check it, so nothing restarts after close.
     */
    private boolean closed = false;
    
    /**
     * Set when a notification or a failed attempt means the wrapped connector must be rebuilt;
     * doReconnect consumes it, and execute checks it again after a sync to catch a loss during
     * synchronization.
     */
    private boolean resetConnection = false;
    
    // Reconnection logic
    private final ReconnectTask reconnectTask = new ReconnectTask();
    
    
    /**
     * Creates a new CachedConnector that proxies a non-cached JMXConnector.
     *
     * @param  subConnectorAddress URL used to create the underlying
     *                             JMXConnector.
     * @param  environment         connection parameters.
     */
    public CachedConnector(JMXServiceURL subConnectorAddress,
            Map environment) throws IOException {
        // Kept so resetConnection() can build a fresh connector to the same address later.
        this.subConnectorAddress = subConnectorAddress ;
        this.environment = environment;
        
        if (this.environment == null) {
            this.environment = new HashMap();
        }
        
        // Only creates the connector; no connection is made until doReconnect calls connect on it.
        wrappedConnector = JMXConnectorFactory.newJMXConnector(
            subConnectorAddress, this.environment);

        // Registering here routes NOTIFS_LOST, CLOSED and FAILED from the wrapped connector into
        // handleNotification; resetConnection registers again on each new connector.
        wrappedConnector.addConnectionNotificationListener(this, null, null);

        // Create the counters
        Statistics ins = Statistics.getInstance();
        connectionFailureCnt = ins.createCounter(
            "cached.connector.connectionFailure", false);
        notificationLostCnt = ins.createCounter(
            "cached.connector.notifLost", false);
        
        // Retrieve the client cache configuration parameters
        // Use cacao namespaces for cacheability configuration properties.
        if (environment != null) {
            // The guard above tests the parameter, not the field, so a null argument skips every
            // key here and all settings keep their defaults, including serverHostName staying
            // localhost.
            if (environment.containsKey(
                    "com.sun.cacao.cached.init.asynchronous")) {
                // Only the key's presence counts: a value of "false" still turns on asynchronous
                // start, and the disconnected key below works the same way.
                asynchronousInit = true;
            }
            if (environment.containsKey(
                    "com.sun.cacao.cached.init.disconnected")) {
                disconnectedInit = true;
            }
            
            // Check if reconnection interval is set
            try {
                Object value = environment.get (
                    "com.sun.cacao.cached.reconnect.interval");
                if (value != null) {
                    // A value that is not an integer, such as "10s", is logged at FINE and the
                    // 10000 default stays.
                    reconnectInterval = Integer.parseInt(value.toString());
                }
            } catch (NumberFormatException e) {
                logger.logp(Level.FINE, LOG_CLASS, "<init>",
                    "unable to get value for key \"{0}\", " +
                        "value must be a parseable integer",
                    new Object[] {
                        "com.sun.cacao.cached.reconnect.interval"});
            }
            
            // Check if the size of the taskpool is set
            try {
                Object value = environment.get (
                    "com.sun.cacao.cached.reconnect.taskpool.size");
                if (value != null) {
                    int size = Integer.parseInt(value.toString());
                    // The pool is static and shared by all connectors, so this can only raise its
                    // size: asking for 2 while it holds 3 leaves 3, and one connector asking for 5
                    // affects every other one.
                    if(size > reconnectTaskPool.getPoolSize()) {
                        reconnectTaskPool.setPoolSize(size);
                    }
                }
            } catch (NumberFormatException e) {
                logger.logp(Level.FINE, LOG_CLASS, "<init>",
                    "unable to get value for key \"{0}\", " +
                        "value must be a parseable integer",
                    new Object[] {
                        "com.sun.cacao.cached.reconnect.taskpool.size"});
            } 
            
            // Check if the factor to preserve a persistent status online 
            // is set
            try {
                Object value = environment.get (
                    "com.sun.cacao.cached.persistent.status.timetolive.factor");
                if (value != null) {
                    // With the default of 3, retries start at -1 and doReconnect adds one per
                    // attempt, so the persistent status turns OFFLINE on the fourth consecutive
                    // failure.
                    persistentStatusPreserveRetries = 
                        Integer.parseInt(value.toString());
                }
            } catch (NumberFormatException e) {
                logger.logp(Level.FINE, LOG_CLASS, "<init>",
                    "unable to get value for key \"{0}\", " +
                        "value must be a parseable integer",
                    new Object[] {
                        "com.sun.cacao.cached.persistent.status.timetolive.factor"});
            }
            try {
                // If the value is not a String, the cast throws before the assignment, so the name
                // stays localhost instead of falling back to the URL host.
                serverHostName = (String)environment.get(
                    "com.sun.cacao.cached.server.hostname");
                if (serverHostName == null) {
                    // With no explicit name, the host part of the service URL is used.
                    serverHostName = subConnectorAddress.getHost();
                }
            } catch (ClassCastException e) {
                logger.logp(Level.FINE, LOG_CLASS, "initConfiguration",
                    "unable to get value for key \"{0}\", " +
                        "value must be of type \"{1}\"",
                    new Object[] {"com.sun.cacao.cached.server.hostname",
                        String.class.getName()});
            }
        }
        // Activate the task pool
        synchronized (reconnectTaskPool) {
            // Every constructor activates the same shared pool, under the pool's own monitor.
            reconnectTaskPool.activate();
        }
        
        logger.logp(Level.FINEST, LOG_CLASS, "initConfiguration",
            "initialized cached connector for host \"{0}\", "  +
                "asynchronousInit={1}, " +
                "disconnectedInit={2}, " +
                "reconnectInterval={3}, " +
                "taskPoolSize={4}",
            new Object[] {serverHostName,
                String.valueOf(asynchronousInit),
                String.valueOf(disconnectedInit),
                String.valueOf(reconnectInterval),
                String.valueOf(reconnectTaskPool.getPoolSize())});
    }

    // See JMXConnector#addConnectionNotificationListener
    public void addConnectionNotificationListener(
        NotificationListener listener,
        NotificationFilter filter, Object handback) {
    }
    
    // See JMXConnector#removeConnectionNotificationListener
    public void removeConnectionNotificationListener(
        NotificationListener listener) throws ListenerNotFoundException {
    }
    
    // See JMXConnector#removeConnectionNotificationListener
    public void removeConnectionNotificationListener(
        NotificationListener l, NotificationFilter f, Object handback)
        throws ListenerNotFoundException {
    }
    
    // See JMXConnector#getMBeanServerConnection
    public synchronized MBeanServerConnection getMBeanServerConnection()
        throws IOException {
        
        // A closed connector never hands out or recreates the cached connection.
        if (closed) {
            throw new IOException("Connector is closed");
        }
        if (connection == null) {
            // Created lazily and kept for the life of the connector, so every caller and every
            // internal helper share one cache until close() drops it.
            connection = new CachedMBeanServerConnection(environment);
            // The connector is passed as both listener and handback, so notifications from the
            // client cache manager also reach handleNotification, which acts only on the three
            // connection types.
            connection.getClientCacheManager().addNotificationListener(this,
                null, this);
        }
        return connection;
    }
    
    // Returns the cached connection, or null if the connector is closed
    private CachedMBeanServerConnection getCachedMBeanServerConnection() {
        try {
            // Null comes back when getMBeanServerConnection throws, which in this class happens
            // when the connector is closed.
            return (CachedMBeanServerConnection)getMBeanServerConnection();
        } catch (IOException ex) {
            return null;
        }
    }
    
    // See JMXConnector#getConnectionId
    public String getConnectionId() throws IOException {
        
        // wrappedConnector is null only after close(), so the id is unavailable once closed.
        if (wrappedConnector == null) {
            throw new IOException("Cannot contact underlying connection.");
        }
        return wrappedConnector.getConnectionId();
    }
    
    // See JMXConnector#connect
    public synchronized void connect() throws IOException {
        // Passes the stored map, so connect(Map) merges the map into itself and changes nothing.
        connect(environment);
    }
    
    // See JMXConnector#close
    public void close() throws IOException {
        
        // Only the flag check and listener removal run under the instance lock.
        // reconnectTask.cancel() below may wait for a firing run, and that run needs this lock in
        // doReconnect, so holding the lock across the wait would block both.
        synchronized(this) {
            if (closed) {
                // ignore the situation where the connector is already closed
                return;
            }
            // Set first, so a concurrent startReconnectPolling or connect sees the connector as
            // closed and schedules nothing new.
            closed = true;
            try {
                wrappedConnector.removeConnectionNotificationListener(this,
                    null, null);
            } catch (ListenerNotFoundException ex) {
                logger.logp(Level.FINE, LOG_CLASS, "close",
                    "unable to remove connection notification listener", ex);
            }
        }
        // Cancel reconnection task
        reconnectTask.cancel();
        
        // cleanUp failures are only logged, so the wrapped connector below is still closed.
        if (connection != null) {
	    try {
		connection.cleanUp();
            } catch (Exception ex) {
                logger.logp(Level.FINE, LOG_CLASS, "close",
                    "unable to cleanUp connection", ex);
	    }
            connection = null;
        }
        if (wrappedConnector != null) {
            try {
                wrappedConnector.close();
            } catch (Exception ex) {
                logger.logp(Level.FINE, LOG_CLASS, "close",
                    "unable to close connector", ex);
            }
            wrappedConnector = null;
        }
        logger.logp(Level.FINE, LOG_CLASS, "close",
            "connection to host \"{0}\" has been closed", serverHostName);
    }
    
  
    // See JMXConnector#getMBeanServerConnection
    public MBeanServerConnection getMBeanServerConnection(
        Subject delegationSubject) throws IOException {
        // Throws an unchecked exception rather than IOException, whether or not the connector is
        // open.
        throw new UnsupportedOperationException(
            "subject delegation is not supported by cached connector");
    }
    
    // See JMXConnector#connect
    public synchronized void connect(Map env) throws IOException {
        if (closed) {
            throw new IOException("Connector is closed");
        }
        
        // If new environment supplied, merge with existing
        if (env != null) {
            // New keys reach later connector creation and connect calls, but the flags and
            // intervals read in the constructor are not read again.
            environment.putAll(env);
        }
        
        // Initialize cache manager
        // Reconnect is enabled only if not in disconnected mode
        getCachedMBeanServerConnection().getClientCacheManager().
            setReconnectEnabled(!disconnectedInit);
        // Retries start at -1 because doReconnect adds one before each attempt, so the first
        // attempt counts as 0.
        getCachedMBeanServerConnection().getClientCacheManager().
            setConnectionRetries(-1);
        
        // Run in disconnected mode or synchronous mode
        // and try to connect
        if (asynchronousInit || disconnectedInit || resetConnection) {
            // Asynchronous starts, disconnected starts and starts after an earlier failure return
            // at once and leave connecting to the polling task.
            startReconnectPolling();
        } else {
            try {
                // If this synchronous attempt throws IOException, the connector is flagged for
                // rebuild, polling starts, and connect() returns without an error.
                doReconnect();
            } catch (IOException ex) {
                resetConnection = true;
                startReconnectPolling();
            }
        }
    }
    
    // See NotificationListener#handleNotification
    public void handleNotification(Notification notification, Object object) {
        // Only lost-notification, closed and failed notifications take effect; any other type is
        // ignored.
        if (notification.getType().equals(
            JMXConnectionNotification.NOTIFS_LOST)
            || notification.getType().equals(
                JMXConnectionNotification.CLOSED)
            || notification.getType().equals(
                JMXConnectionNotification.FAILED)) {
            if (notification.getType().equals(
                JMXConnectionNotification.NOTIFS_LOST)) {
                logger.log(Level.WARNING, "Notification may have been lost " +
                    "on cached connection to " + serverHostName +
                    " - close + resync forced");
                notificationLostCnt.incrementValue();
                // On lost notifications the wrapped connector is detached and closed here, and
                // close errors are swallowed, because resetConnection = true makes doReconnect
                // build a new connector before connecting again.
                synchronized(wrappedConnectorLock) {
                    try {
                        wrappedConnector.removeConnectionNotificationListener(
                            this, null, null);
                    } catch (ListenerNotFoundException e) {}
                    try {
                        wrappedConnector.close();
                    } catch (Exception e) {}
                }
                
            } else {
                logger.logp(Level.FINE, LOG_CLASS, "handleNotification",
                    "connection to host \"{0}\" has been lost", serverHostName);
                // For CLOSED and FAILED the wrapped connector is left as it is; it is rebuilt
                // later in doReconnect.
                connectionFailureCnt.incrementValue();
            }
            // Force close
            resetConnection = true;
            // Allow reconnection by a timer task
            startReconnectPolling();
        }
    }
    
    // Schedules the reconnect task unless it is already running
    private void startReconnectPolling() {

        // The status check and the switch to scheduled happen under one task lock, so when two
        // threads lose the connection at once, only one goes on to disconnect and schedule.
        synchronized(reconnectTask) {
            if (closed) {
                return;
            }            
            // A task that is already scheduled or firing keeps running and picks up
            // resetConnection on its next run.
            if (!reconnectTask.isUnscheduled()) {
                logger.logp(Level.FINE, LOG_CLASS, "startReconnectPolling",
                    "connection lost, reconnect task  to host \"{0}\" still running", 
                        serverHostName);
                return;
            }
            logger.logp(Level.FINE, LOG_CLASS, "startReconnectPolling",
                "start reconnection polling to host \"{0}\" at {1}ms interval",
                new Object[]{serverHostName, String.valueOf(reconnectInterval)});
            // from here on, status of reconnectTask is equal to "scheduled"
            reconnectTask.setStatus(ReconnectTask.STATUS_SCHEDULED);
        }
        try {
            // doDisconnect runs only while the status is still ONLINE, so unsynchronizing happens
            // when an online server is lost, not every time polling starts.
            if ("ONLINE".equals(
                    getCachedMBeanServerConnection().getClientCacheManager().
            getServerStatus())) {
                // if first time called, the mode is online
                doDisconnect();
            }
        } catch (RuntimeException re) {
            // On a runtime failure the status goes back to unscheduled, so a later call can try
            // again instead of finding a task that was never scheduled.
            synchronized(reconnectTask) {       
                // if error in calls above
                reconnectTask.setStatus(ReconnectTask.STATUS_UNSCHEDULED);
            }
            throw re;
        }
        // schedule() cancels any previous Timer task first, then sets the status to scheduled
        // again.
        reconnectTask.schedule();
    }
    
    
    /**
     * Close and re-open the underlying connection.
     */
    protected synchronized void resetConnection() throws IOException {
        if (closed) {
            throw new IOException("Connector is closed");
        }
        
        synchronized(wrappedConnectorLock) {
            try {
                // The old connector is detached before it is closed, so its later notifications no
                // longer reach handleNotification.
                wrappedConnector.removeConnectionNotificationListener(this, 
                    null, null);
            } catch (ListenerNotFoundException ex) {
                logger.logp(Level.FINER, LOG_CLASS, "resetConnection",
                    "unable to remove connection notification listener, ignore");
            }
            try {
                // Only IOException is caught here; other failures from close propagate to the
                // caller.
                wrappedConnector.close();
            } catch (IOException ex) {
                logger.logp(Level.FINER, LOG_CLASS, "resetConnection",
                    "unable to close connection, ignore");
            }            
            logger.logp(Level.FINER, LOG_CLASS, "resetConnection",
                "Restarting underlying connector with " + serverHostName);
            
            // The replacement connector uses the same address and the merged environment.
            JMXConnector newConnector = JMXConnectorFactory.newJMXConnector(
                subConnectorAddress, environment);
            // Add connection listener to the new connector
            wrappedConnector = newConnector;
            // Registering again keeps failure notifications flowing from the new connector.
            wrappedConnector.addConnectionNotificationListener(this, null, null);
        }
    }
    
    
    /**
     * Re-Synchronize the cache.
     */
    synchronized void doReconnect() throws IOException {
        // Incremented before every attempt, successful or not; from -1 the first attempt is 0, and
        // execute compares this count with persistentStatusPreserveRetries after an IOException.
        getCachedMBeanServerConnection().getClientCacheManager().setConnectionRetries(
            getCachedMBeanServerConnection().getClientCacheManager().getConnectionRetries() + 1);
        if (resetConnection) {
            // Reset connection if forced from the notification handler
            // or after a failed connection attempt
            resetConnection();
            // Cleared only after the rebuild succeeds; if resetConnection() throws, the flag stays
            // set and the next attempt rebuilds again.
            resetConnection = false;
        }
        // Try to connect to the underlying server
        wrappedConnector.connect(environment);
        // Synchronize the registration list
        logger.logp(Level.FINE, LOG_CLASS, "doReconnect",
            "connection OK, starting SYNCHRONIZE with " + serverHostName);
        // Update status
        getCachedMBeanServerConnection().getClientCacheManager().
            setPersistentServerStatus("ONLINE");
        // Pulls state from the newly connected remote server into the cache; execute then checks
        // resetConnection to detect a loss that arrived while this ran.
        getCachedMBeanServerConnection().synchronize(
            wrappedConnector.getMBeanServerConnection());
        logger.logp(Level.FINE, LOG_CLASS, "doReconnect", "connection OK, " +
            "SYNCHRONIZE done with " + serverHostName );
    }
    
    /**
     * Unsynchronize the cache and mark the server as offline.
     */
    synchronized void doDisconnect() {
        ClientCacheManager ccm =
            getCachedMBeanServerConnection().getClientCacheManager();
        // The key's presence alone makes unsynchronize also clear the cache.
        boolean clearCache = environment.containsKey
            ("com.sun.cacao.cached.unregister.on.connection.loss");
        try {
            // Failures are only logged, so the status below is still updated.
            getCachedMBeanServerConnection().unsynchronize(clearCache);
        } catch (Exception e) {
            logger.logp(Level.FINE, LOG_CLASS, "doDisconnect",
                "Unexpected exception in unsynchronize :", e);
        }
        // We were online, but we might have missed a connection lost
        if ("ONLINE".equals(ccm.getServerStatus())) {
            // Only a change away from ONLINE records the loss time and resets the retry count to
            // -1, so repeated calls while OFFLINE keep the first loss date.
            ccm.setConnectionLostDate(new Date());
            ccm.setConnectionRetries(-1);
        }
        ccm.setServerStatus("OFFLINE");
        // With the factor at zero or below, the persistent status goes OFFLINE immediately;
        // otherwise execute sets it after enough failed retries.
        if (persistentStatusPreserveRetries <= 0) {
            ccm.setPersistentServerStatus("OFFLINE");
        }
    }
    
    /**
     * Periodic task that tries to reconnect to the server.
     */
    protected class ReconnectTask implements Task {
        
	// The task status values are unscheduled, scheduled, firing and
	// cancelled; they are protected by a synchronized block on this
	// instance reconnectTask.

        public static final int STATUS_UNSCHEDULED = 0;
        public static final int STATUS_SCHEDULED = 1;
        /**
         * execute schedules the next run only if the status is still FIRING when it finishes;
         * cancel() waits as long as the status is FIRING.
         */
        public static final int STATUS_FIRING = 3;
        /**
         * Set after a successful reconnect; isUnscheduled treats it like unscheduled, so polling
         * can start again after a later loss.
         */
        public static final int STATUS_CANCELLED = 4;

        private int status = STATUS_UNSCHEDULED;

        /**
         * The Timer task currently scheduled, or null once cancelled; execute takes null as a sign
         * it was cancelled while running and does not schedule again.
         */
        private ScheduledTask scheduledTask = null;

        public ReconnectTask() {
        }

	/**
	 * Runs once per Timer period. On success it marks itself cancelled and stops its Timer task;
	 * on a failure it normally sets the status back to scheduled so the next period tries again.
	 */
	public void execute() {
	    try {
		logger.logp(Level.FINER, LOG_CLASS, "scheduled-reconnect",
			"initiate connection to host \"{0}\"", serverHostName);
		boolean reconnectEnabled = getCachedMBeanServerConnection().
			getClientCacheManager().isReconnectEnabled();
		// With reconnect disabled, as after a disconnected start, each run only logs and waits for
		// the next period.
		if (reconnectEnabled) {
		    doReconnect();
		    // Cancel the scheduled task
		    synchronized(this) {
                        // A notification during doReconnect leaves resetConnection set, so the
                        // cache is unsynchronized again and the IOException thrown here is handled
                        // by the catch below like a failed attempt.
                        if (resetConnection) {
                            doDisconnect();
                            throw new IOException("connection reset " + 
                                "during synchronization with " + serverHostName);
                        }
			// CANCELLED counts as unscheduled, so a later loss can schedule polling again;
			// notifyAll wakes a cancel() that is waiting for this run.
			setStatus(STATUS_CANCELLED);
			if (reconnectTask.getScheduledTask() != null) {
			    reconnectTask.getScheduledTask().cancel();
			    reconnectTask.setScheduledTask(null);
			}
                        notifyAll();
		    }
		    logger.logp(Level.FINE, LOG_CLASS, "scheduled-reconnect",
			"successfully reconnected to host \"{0}\"", serverHostName);
                } else {
		    logger.logp(Level.FINER, LOG_CLASS, "scheduled-reconnect",
			    "connection to host is disabled \"{0}\", retry in {1}ms",
			    new Object[] {serverHostName, String.valueOf(reconnectInterval)});
		    // Reconnection has been disabled, but allow to retry next time
		    synchronized(this) {
			// Returns without scheduling again if cancel() has removed the Timer task or the
			// status has moved off FIRING in the meantime.
			if (reconnectTask.getScheduledTask() == null || getStatus() != STATUS_FIRING) return;
			// Ok to re-schedule, re-scheduling set status to "scheduled"
			setStatus(STATUS_SCHEDULED);
			notifyAll();
		    }
		}
	    } catch (IOException ex) {
		logger.logp(Level.FINER, LOG_CLASS,
			"scheduled-reconnect",
			"unable to connect to host \"{0}\", {1}, retry in {2}ms",
			new Object[] {
			    serverHostName,
				ex.getMessage(), String.valueOf(reconnectInterval)
			    });
		// Example with factor 3: counts 0, 1 and 2 keep the persistent status, and the fourth
		// consecutive failure, at count 3, sets it OFFLINE.
		if (persistentStatusPreserveRetries > 0 &&
			getCachedMBeanServerConnection().getClientCacheManager().
			    getConnectionRetries() >= persistentStatusPreserveRetries) {
                    getCachedMBeanServerConnection().getClientCacheManager().
			setPersistentServerStatus("OFFLINE");
                }
                // Reset the connection in case the remote MBeanServer has
                // been restarted
                try {
                    // The connector is rebuilt after every IOException, so a restarted remote
                    // server is reached with a fresh connector next time.
                    resetConnection();
                } catch (IOException ioex) {
                    logger.logp(Level.FINE, LOG_CLASS, "scheduled-reconnect",
                            "Got IO Exception while resetting the connection with " +
                            serverHostName, ioex);
                }
		// Ok to re-schedule, re-scheduling set status to "scheduled"
		synchronized(this) {
		    if (reconnectTask.getScheduledTask() == null || getStatus() != STATUS_FIRING) return;
		    setStatus(STATUS_SCHEDULED);
		    notifyAll();
		}
	    } catch (Exception t) {
		// Other exceptions are only logged: they skip the persistent-status check and the rebuild,
		// but still let the next period run.
		logger.logp(Level.FINE, LOG_CLASS, "scheduled-reconnect", 
			"caught an unexpected exception while trying to connect to host \""+
			serverHostName +
			"\", "+
			"retry in "+
			String.valueOf(reconnectInterval)+"ms: "+t.getMessage());
		// Ok to re-schedule, re-scheduling set status to "scheduled"
		synchronized(this) {
		    if (reconnectTask.getScheduledTask() == null || getStatus() != STATUS_FIRING) return;
		    setStatus(STATUS_SCHEDULED);
		    notifyAll();
		}
	    }
	}

	public ObjectName getObjectName() {
	    return null;
	}

	public int getStatus() {
	    return status;
	}

	public void setStatus(int status) {
	    this.status = status;
	}

	public ScheduledTask getScheduledTask() {
	    return scheduledTask;
	}

	public void setScheduledTask(ScheduledTask scheduledTask) {
	    this.scheduledTask = scheduledTask;
	}

	public void schedule() {
	    synchronized(this) {
		// Cancelling first waits out any firing run and drops the old Timer task, so the connector
		// never has more than one Timer task.
		cancel();
		ScheduledTask st = new ScheduledTask(this, reconnectTaskPool);
		setScheduledTask(st);
		// Runs at a fixed rate with the interval as both delay and period; with 10000, the first
		// run is 10 s after scheduling. The ScheduledTask is given this task and the shared pool.
		reconnectScheduler.scheduleAtFixedRate(scheduledTask, reconnectInterval, reconnectInterval);
		// Update the task status
		setStatus(STATUS_SCHEDULED);
	    }
	}

	public void cancel() {
	    synchronized(this) {
		// If a task is scheduled cancel it
		if (getScheduledTask() != null) {
                    getScheduledTask().cancel();
                    setScheduledTask(null);
		}
		// Waits in 500 ms steps until a firing run finishes; the notifyAll calls in execute end a
		// step early. An interrupt stops the wait, and the status is set to unscheduled anyway.
		while (getStatus() == STATUS_FIRING) {
		    try {
			// The scheduled task is firing, let's wait for its completion
			wait(500);
		    } catch (InterruptedException ignored) {
			break;
		    }
		}
		// Update the task status
		setStatus(STATUS_UNSCHEDULED);
	    }
	}

	/**
	 * CANCELLED also counts, so a connector that reconnected successfully can start polling again.
	 */
	public boolean isUnscheduled() {
	    return getStatus() == STATUS_UNSCHEDULED || getStatus() == STATUS_CANCELLED;
	}

	public String getGroup() {
	    return null;
	}

    }

}
