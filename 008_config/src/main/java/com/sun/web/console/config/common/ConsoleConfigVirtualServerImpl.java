package com.sun.web.console.config.common;

import com.sun.web.console.config.ConsoleConfigHttpListener;
import com.sun.web.console.config.ConsoleConfigVirtualServer;

/**
 * Class that implements the Virtual Server configuration
 */  
public class ConsoleConfigVirtualServerImpl 
		implements ConsoleConfigVirtualServer {
    
    private String vServerID = null;
    private ConsoleConfigHttpListener[] ccHTTPListeners = null;
    /**
     * Built only by setHTTPListeners. The constructor leaves it null even when it is given
     * listeners.
     */
    private String listenerNames = null;
    private String docRoot = null;
    private String accessLog = null;
    private String vServerState = null;
    private String[] vServerHosts = null;
    
    /** 
     * Creates a new instance of ConsoleConfigVirtualServer 
     * with all the Virtual Server attributes
     * @param vServerID Virtual Server identifier
     * @param httpListeners Array of ConsoleConfigHttpListener object 
     * @param docRoot Document Root of Virtual Server
     * @param accessLog Access Log File Path 
     * @param vServerState Virtual Server state
     * @param hostNames Host names of Virtual Server
     */
    public ConsoleConfigVirtualServerImpl(String vServerID, 
	ConsoleConfigHttpListener[] httpListeners, String docRoot, 
	String accessLog, String vServerState, String[] hostNames){ 
        this.vServerID  = vServerID;
	// Both arrays are stored as given, not copied.
	ccHTTPListeners = httpListeners;
	this.docRoot   	= docRoot;
	this.accessLog 	= accessLog;
	this.vServerState = vServerState;
	vServerHosts	= hostNames;
    }
    
    /** 
     * Returns Virtual Server Identifier
     * @return virtual server identifier
     */
    public String getVirtualServerID() {
        return vServerID;
    }
    
    /** 
     * Sets Virtual Server Identifier
     * @param vServer Virtual Server identifier
     */
    public void setVirtualServerID(String vServer) {
	if (vServer != null) {
	    vServerID = vServer;
	}
    }
    
    /**
     * Returns ConsoleConfigHttpListener objects for this Virtual Server
     * @return array of ConsoleConfigHTTPListener 
     */
    public ConsoleConfigHttpListener[] getHTTPListeners() {
        return ccHTTPListeners;
    }
    
    /**
     * Sets ConsoleConfigHttpListener objects for this Virtual Server
     * @param ccHTTPListeners the httpListeners to set
     */
    public void setHTTPListeners(
	ConsoleConfigHttpListener[] ccHTTPListeners) {
        // A null array is ignored, and both the listeners and the cached names stay as they were.
        if (ccHTTPListeners != null) {
	    this.ccHTTPListeners = ccHTTPListeners;
	    ConsoleConfigHttpListener[] httpListeners = ccHTTPListeners;
	    // Reset first, so an empty array leaves the names null rather than holding a stale list.
	    listenerNames = null;
	    // Build the comma separated list of listener names.
	    for (int i = 0; i < httpListeners.length; i++) {
		if (i == 0) {
		    // A null element fails here. IDs "l1" and "l2" give "l1,l2". A null ID appears as the
		    // text "null".
		    listenerNames = httpListeners[i].getListenerID();
		} else {
		    listenerNames = listenerNames + "," + 
				httpListeners[i].getListenerID();
		}
	    }
	}
    }
    
    /**
     * Returns the HTTP Listener names as String.
     * @return Returns the network-listeners as String.
     */
    public String getHTTPListenerNames() {
        // Null until setHTTPListeners has been called with a non-null array.
        return listenerNames;
    }
    
    /**
     * Returns the Array of host names
     * @return vServerHosts Array of host names
     */
    public String[] getVirtualServerHosts() {
        return vServerHosts;
    }
    
    /**
     * Sets the virtual server host names
     * @param hostNames array of host names for this Virtual Server
     */
    public void setVirtualServerHosts(String[] hostNames) {
        // A null array is ignored and the previous hosts are kept.
        if (hostNames != null) {
	    this.vServerHosts = hostNames;
	}
    }
    
    /**
     * Returns the state of the Virtual Server
     * @return vServerState State of the Virtual Server
     */
    public String getVirtualServerState() {
        return vServerState;
    }
    
    /**
     * Sets the state of the Virtual server
     * @param state One of valid virtual server states
     */
    public void setVirtualServerState(String state) {
        // Any non-null string is accepted. The value is not checked against any set of states.
        if (state != null) {
	    this.vServerState = state;
	}
    }
    
    /**
     *  Returns the Document Root for this Virtual Server
     * @return docRoot Document Root for Virtual Server
     */
    public String getDocRoot() {
        return docRoot;
    }
    
    /**
     * Sets the Document Root for this Virtual Server
     * @param docRoot Document Root for this Virtual Server
     */
    public void setDocRoot(String docRoot) {
        if (docRoot != null) {
	    this.docRoot = docRoot;
	}
    }
    
    /**
     * Returns the Access Log File Path for this Virtual Server
     * @return accessLog Access Log File Path
     */
    public String getAccessLog() {
        return accessLog;
    }
    
    /**
     * Sets the Access Log File Path for this Virtual Server
     * @param alog Access Log File Path
     */
    public void setAccessLog(String alog) {
        if (alog != null) {
	    this.accessLog = alog;
	}
    }
}
