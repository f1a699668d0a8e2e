package com.sun.web.console.config.common;

import com.sun.web.console.config.ConsoleConfigWebModule;

/**
 * Class that represents an application.
 */
public class ConsoleConfigWebModuleImpl implements ConsoleConfigWebModule {
    
    /**
     * The String setters ignore null, so once set, these fields cannot be cleared.
     */
    private String  contextPathName = null;
    private String  appName = null;
    private String  appLocation = null;
    private boolean enabled = false;
    private boolean system = false;
    /**
     * Whether this is the default application.
     */
    private boolean dflt = false;

    /**
     * Both numeric fields start at 0 and are assigned without range checks.
     */
    private int     debugLevel = 0;
    private long    timeStamp = 0;

    /**
     * Default constructor.
     */
    public ConsoleConfigWebModuleImpl() {} 

    /** 
     * Returns the Context Path name of this web module
     * @return context-path name of web-module
     */
    public String getContextPathName() {
        return contextPathName;
    }
    
    /** 
     * Sets the Context Path name of this web module
     * @param contextPathName name of web-module
     */
    public void setContextPathName(String contextPathName) {
	// A null context path is ignored and the previous value is kept.
	if (contextPathName != null) {
	    this.contextPathName = contextPathName;
	}
    }
    
    /** 
     * Returns the name of this web module
     * @return name of web-module
     */
    public String getAppName() {
        return appName;
    }
    
    /** 
     * Sets the name of this web module
     * @param name name of web-module
     */
    public void setAppName(String name) {
	if (name != null) {
	    this.appName = name;
	}
    }

    /** 
     * Returns the location of this web module
     * @return Application location
     */
    public String getLocation() {
        return appLocation;
    }
    
    /**
     * Sets the location of this web module
     * @param location Application location
     */
    public void setLocation(String location) {
	if (location != null) {
	    this.appLocation = location;
	}
    }

    /**
     * Returns whether this application is enabled
     * @return true if the application is enabled
     * false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /** 
     * Sets the state of this application
     * @param isEnabled <code>true</code> if application is enabled otherwise
     * <code>false</code>
     */
    public void setEnabled(boolean isEnabled) {
	// The boolean setters always assign.
	this.enabled = isEnabled;
    }

    /** 
     * Returns whether this is the default application
     */
    public boolean isDefault() {
        return dflt;
    }
    
    /**
     * Sets the default
     */
    public void setDefault(boolean dflt) {
	this.dflt = dflt;
    }

    /**
     * Returns whether the deployed application is the system application
     */
    public boolean isSystem() {
        return system;
    }

    /** 
     * Sets whether this application is the system application
     * @param isSystem True if yes, else false.
     */
    public void setSystem(boolean isSystem) {
        this.system = isSystem;
    }

    /**
     * Returns the debug level of the Application
     * @return Debug level
     */
    public int getDebugLevel() {
        return debugLevel;
    }
    
    /**
     * Sets the debug level of the Application
     * @param debugFlag Debug level flag
     */
    public void setDebugLevel(int debugFlag) {
	this.debugLevel = debugFlag;
    }

    /**
     * Returns 0 until setTimestamp has been called.
     */
    public long getTimestamp() {
        return timeStamp;
    }

    /**
     * Stored as given, with no check or conversion.
     */
    public void setTimestamp(long timeStamp) {
	this.timeStamp = timeStamp;
    }
}
