package com.sun.cacao.common.instrum.impl;

import com.sun.cacao.common.instrum.InstrumForwarderStatsMBean;

import java.util.HashSet;
import java.util.Set;

/**
 *  Class implementing logging stats for forwarder service
 */
public class InstrumForwarderStats extends InstrumStats
        implements InstrumForwarderStatsMBean {
    
    // Set of connection strings
    protected Set connections;
    
    /**
     * Number of failed connection.
     */
    private int failedConnections;
    
    /**
     * Number of authentication failure
     */
    private int failedAuthentication;
    
    /**
     * Synchronization object for failedAuthentication
     */
    private Object failedAuthenticationSynch = new Object();
    
    /** Creates a new instance of InstrumForwarderStats */
    public InstrumForwarderStats() {
        super();
        connections = new HashSet();
        failedConnections = 0;
        failedAuthentication = 0;
    }
    
    /**
     * Adds this connection string in the connection list
     * @param cnx Connection string describing the connection to the service.
     */
    public void connectionAdd(String cnx) {
        // While instrumentation is off, adds and removes are both dropped. A connection added
        // while on and removed while off stays in the set.
        if (InstrumConfiguration.isInstrumActivated())
        synchronized (connections) {
            connections.add(cnx);
        }
    }
    
    /**
     * Remove this connection string from the connection list
     * @param cnx Connection string describing the connection to the service.
     */
    public void connectionRemove(String cnx) {
        if (InstrumConfiguration.isInstrumActivated())
        synchronized (connections) {
            connections.remove(cnx);
        }
    }
    
    /** Increment number of failed connections by the given amount.
     */
    public void incrFailedConnections(int n) {
        if (InstrumConfiguration.isInstrumActivated())
        synchronized (connections) {
            // failedConnections is guarded by the connections lock, and resetStats() uses the same
            // lock.
            failedConnections += n;
        }
    }
    
    /**
     * Returns the list of connections as an array, or null when there is
     * none or the instrumentation is not activated.
     */
    public Object[] getConnections() {
        if (InstrumConfiguration.isInstrumActivated())
        synchronized (connections) {
            // An empty set gives null, not an empty array, so callers must check for null.
            if (connections.size() > 0)
                return connections.toArray();
            return null;
        }
        return null;
    }
    
    /**
     * Get the number of registered connections.
     */
    public int getConnectionsCount() {
        // Unlike getConnections(), the count is returned whatever the activation flag is.
        synchronized (connections) {
            return connections.size();
        }
    }
    
    /**
     * Get the number of failed connections since beginning or
     * last call to resetStats().
     */
    public int getFailedConnectionsCount() {
        return failedConnections;
    }
    
    /**
     * Get the number of authentication failure since beginning or
     * last call to resetStats().
     */
    public int getAuthenticationFailureCount() {
        return failedAuthentication;
    }
    
    /** Increment number of failed authentication by the given amount.
     */
    public void incrAuthenticationFailure(int n) {
        if (InstrumConfiguration.isInstrumActivated())
            synchronized (failedAuthenticationSynch) {
                failedAuthentication += n;
            }
    }
    
    /**
     * Resets failed connection number and operation stats.
     */
    public void resetStats() {
        // super.resetStats() does nothing while instrumentation is off, but the two failure
        // counters below are cleared either way.
        super.resetStats();
        synchronized (connections) {
            failedConnections = 0;
        }
        synchronized (failedAuthenticationSynch) {
            failedAuthentication = 0;
        }
    }
    
}
