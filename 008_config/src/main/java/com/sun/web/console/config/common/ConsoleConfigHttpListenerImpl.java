package com.sun.web.console.config.common;

import com.sun.web.console.config.ConsoleConfigHttpListener;

/**
 * Class that implements the HTTP Listener configuration
 */
public class ConsoleConfigHttpListenerImpl
        implements ConsoleConfigHttpListener {
    
    private String listenerID = null;
    /**
     * The port and the thread count are kept as Strings, and no numeric check is made.
     */
    private String listenerPort = null;
    private String threadCount = null;
    private boolean isListenerEnabled = false;
    private boolean isListenerSecure = false;
    private String virtualServerName = null;
    
    /** Default constructor */
    public ConsoleConfigHttpListenerImpl() { }
    
    /**
     * Constructor with HTTP listener attributes
     * @param listenerID HTTP Listener Identifier
     * @param listenerPort HTTP Listener Port
     * @param threadCount Number of acceptor threads
     * @param isListenerEnabled Listener enabled?
     * @param isListenerSecure Listener secure?
     * @param virtualServerName Default virtual server name
     */
    public ConsoleConfigHttpListenerImpl(String listenerID, String listenerPort, String threadCount, boolean isListenerEnabled, boolean isListenerSecure, String virtualServerName) {
        // The constructor stores any value given, including null. The setters below never do.
        this.listenerID	= listenerID;
	this.listenerPort = listenerPort;
	this.threadCount = threadCount;
	this.isListenerEnabled = isListenerEnabled;
	this.isListenerSecure = isListenerSecure;
        this.virtualServerName = virtualServerName;
    }
    
    /** 
     * Returns Listener ID
     * @return HTTP Listener identifier
     */
    public String getListenerID() {
        return listenerID;
    }
    
    /** 
     * Sets Listener ID
     * @param listenerID Listener Identifier to set 
     */
    public void setListenerID(String listenerID) {
	// A null argument is ignored, so once set, the ID cannot be cleared back to null.
	if (listenerID != null) {
	    this.listenerID = listenerID;
	}
    }
    
    /** 
     * Returns port number that the HTTP Listener listens on
     * @return HTTP Listener port number
     */
    public String getListenerPort() {
        return listenerPort;
    }
    
    /** 
     * Sets Listener port number
     * @param listenerPort Listener port number to set
     */
    public void setListenerPort(String listenerPort) {
	// A null port is ignored and the previous value is kept.
	if (listenerPort != null) {
	    this.listenerPort = listenerPort;
	}
    }
    
    /**
     * Returns the number of acceptor threads
     * @return number of acceptor threads for HTTP Listener
     */
    public String getAcceptorThreadCount() {
        return threadCount;
    }
    
    /**
     * Sets the number of acceptor threads
     * @param threadCount number of acceptor threads
     */
    public void setAcceptorThreadCount(String threadCount) {
	// A null count is ignored and the previous value is kept.
	if (threadCount != null) {
	    this.threadCount = threadCount;
	}
    }
    
    /** 
     * Returns whether this HTTP Listener is enabled
     * @return <code>true</code> if the listener is enabled,
     * <code>false</code> otherwise
     */
    public boolean isListenerEnabled() {
        return isListenerEnabled;
    }
    
    /**
     * Enables or disables the HTTP Listener
     * @param isListenerEnabled the state of the listener
     */
    public void setListenerEnabled(boolean isListenerEnabled) {
        // Unlike the String setters, the boolean setters always assign.
        this.isListenerEnabled = isListenerEnabled;
    }
    
    /** 
     * Returns whether security is enabled for this listener
     * @return <code>true</code> if security is enabled
     * <code>false</code> if not
     */
    public boolean isListenerSecure() {
        return isListenerSecure;
    }
    
    /**
     * Enables or disables security for this HTTP Listener
     * @param isListenerSecure set/unset security 
     */
    public void setListenerSecure(boolean isListenerSecure) {
        this.isListenerSecure = isListenerSecure;
    }
    
    /**
     * Gets the default virtual server name for this listener
     */
    public String getDefaultVirtualServerName() {
        return virtualServerName;
    }
    
    /**
     * Sets the default virtual server name for this listener
     */
    public void setDefaultVirtualServerName(String virtualServerName) {
        // A null name is ignored and the previous default virtual server is kept.
        if (virtualServerName != null) {
            this.virtualServerName = virtualServerName;
        }
    }
    
}
