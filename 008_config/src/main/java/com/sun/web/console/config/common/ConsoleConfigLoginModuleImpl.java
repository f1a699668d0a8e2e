package com.sun.web.console.config.common;

import com.sun.web.console.config.ConsoleConfigLoginModule;

import java.util.Hashtable;

/**
 * This is the implementation of LoginModule.
 */
public class ConsoleConfigLoginModuleImpl implements ConsoleConfigLoginModule {
    
    private String serviceName, className, controlFlag;
    private int serviceOrder = 0;
    /**
     * Stays null under the three-argument constructor until setOption is first called.
     */
    private Hashtable options = null;

    /** 
     * Creates a new instance of ConsoleConfigLoginModule
     * @param serviceName Name of the LoginModule
     * @param className Classname of this login module
     * @param controlFlag Control flag for this module
     */
    public ConsoleConfigLoginModuleImpl(String serviceName, String className, String controlFlag) {
        this.serviceName	= serviceName;
	this.className		= className;
	this.controlFlag	= controlFlag;
    }

    /** 
     * Creates a new instance of ConsoleConfigLoginModule
     * @param serviceName Name of the LoginModule
     * @param className Classname of this login module
     * @param controlFlag Control flag for this module
     * @param options a Hashtable containing the login module specific options
     */
    public ConsoleConfigLoginModuleImpl(
		String serviceName, String className, 
		String controlFlag, Hashtable options) {
        this.serviceName = serviceName;
	this.className	 = className;
	this.controlFlag = controlFlag;
	// The table is stored as given, so later changes through the caller's reference show here.
	this.options	 = options;
    }
    
    /**
     * Returns the name of the login-module
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Sets the name of the login-module
     */
    public void setServiceName(String serviceName) {
	if (serviceName != null) {
	    this.serviceName = serviceName;
	}
    }

    /**
     * Returns the load-order of the login-module
     */
    public int getServiceOrder() {
	// 0 unless setServiceOrder has been called.
	return serviceOrder;
    }

    /**
     * Sets the load-order of the login-module
     */
    public void setServiceOrder(int serviceOrder) {
	this.serviceOrder = serviceOrder;
    }

    /**
     * Returns the class name of the login-module
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the class name of the login-module
     * @param className The class name of the login-module
     */
    public void setClassName(String className) {
	if (className != null) {
	    this.className = className;
	}
    }

    /**
     * Returns the control flag of the login-module
     */
    public String getControlFlag() {
        return controlFlag;
    }

    /**
     * Sets the control flag of the login-module
     * @param controlFlag The control flag of the login-module
     */
    public void setControlFlag(String controlFlag) {
	if (controlFlag != null) {
	    this.controlFlag = controlFlag;
	}
    }
    
    /**
     * Returns the a String array of option names of the login-module
     */
    public String[] getOptionNames() {
	// Returns null while no table exists. After setOption has been called even once, this returns
	// an array, possibly empty. Order follows the Hashtable and is unspecified.
	if (options != null) {
	    return (String[])
		((options.keySet()).toArray(new String[0]));
	}
	return null;
    }
    
    /**
     * Returns the value of an option
     * @param key The key of the option
     * @return value of the property if it exists else null
     */
    public String getOption(String key) {
	if ((key != null) && (options != null)) {
	    // A non-String value in a table passed to the constructor fails this cast.
	    return (String) options.get(key);
	}
	return null;
    }
    
    /**
     * sets an option for this login module
     * @param key The key of option
     * @param value The value of option
     */
    public void setOption(String key, String value) {
	// The table is created even when the pair is then rejected, which turns a later getOptionNames
	// result from null into an empty array.
	if (options == null) {
	    options = new Hashtable();
	}
	// Hashtable rejects null keys and values, so such pairs are silently dropped.
	if ((key != null) && (value != null)) {
		options.put(key, value);
	}
    }
}
