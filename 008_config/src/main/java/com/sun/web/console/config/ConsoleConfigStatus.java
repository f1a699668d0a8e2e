/*
 * Records the progress of console configuration steps in a status.properties file inside a
 * directory built from the console_conf and console_instance properties. The constructor builds
 * the path, then creates the file or loads what it already holds into statusProps. Each setter
 * changes statusProps and writes it out at once; if the write fails, the old in-memory value is
 * put back. Getters give "undefined" for keys never set, and the is-complete checks compare a
 * step's value with "complete".
 */
package com.sun.web.console.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConsoleConfigStatus {

    private String configStatusDir = null;
    private String configStatusFilepath = null;
    private Properties statusProps = new Properties();
    /**
     * Set by createConfigStatusFile and read by exists(); it stays null until the constructor
     * reaches that call.
     */
    File configStatusFile = null;
    public static final String INIT    = "init";
    public static final String COMPLETE = "complete";
    public static final String UNDEFINED = "undefined";

    private static final String DOMAIN    = "domain";
    private static final String SUBDIRS   = "subdirs";
    private static final String CONTAINER = "container";
    private static final String KEYENTRY  = "keyentry";
    private static final String UPGRADE   = "upgrade";
    private static final String USERNAME  = "username";
    private static final String INITCONF  = "initial-config";

    public ConsoleConfigStatus(Properties props)
        throws ConsoleConfigException {
        String confdir = System.getProperty("com.sun.web.console.conf");

        // A null props is rejected with driver_err_22 before any lookup. A missing conf or
        // instance key is rejected with driver_err_06.
        if (props == null) {
            throw new ConsoleConfigException("driver_err_22");
        }

	String conf = props.getProperty("console_conf");

        String instance = props.getProperty("console_instance");

	if ((conf == null) || (instance == null)) {
	    throw new ConsoleConfigException("driver_err_06");
	}

	// On Unix, conf "/opt/console" and instance "web1" give "/opt/console/web1" here and
	// "/opt/console/web1/status.properties" below.
	configStatusDir = new StringBuffer()
            .append(conf)
            .append(File.separator)
            .append(instance)
            .toString();

        configStatusFilepath = new StringBuffer()
            .append(configStatusDir)
            .append(File.separator)
            .append("status.properties")
            .toString();

        createConfigStatusFile();
    }


    private void createConfigStatusFile()
	throws ConsoleConfigException {
	// The path is checked first, so a missing file is created empty and an existing one is loaded.
	configStatusFile = new File(configStatusFilepath);

	try {
	    if (!exists()) {
		// createNewFile returns false if the file appeared since the exists() check, and throws
		// IOException if the parent directory is missing. The catch below turns both, and the
		// driver_err_23 thrown here, into one logged driver_err_23.
		if (!configStatusFile.createNewFile()) {
		    throw new ConsoleConfigException("driver_err_23", 
			configStatusFilepath);
		}
	    } else {
		loadProperties();
	    }
	} catch (Exception ex) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, ex);

	    throw new ConsoleConfigException("driver_err_23", 
	        configStatusFilepath);
	}
    }

    private void loadProperties()
	throws IOException {
	FileInputStream in = new FileInputStream(configStatusFilepath);
	// The stream is closed in finally, so a load that fails partway does not leave the file open.
	try {
	    statusProps.load(in);
	} finally {
	    in.close();
	}
    }

    private void writeProperties() 
	throws ConsoleConfigException {
	ConsoleConfigUtil.storeProperties(configStatusFilepath, 
	    statusProps, null);
    }

    private boolean updateProperty(String prop, String value) {
        boolean result = false;
        // setProperty returns the previous value, which the catch uses to undo the change. A null
        // value throws NullPointerException here, before the try, so the caller gets an exception
        // and not false.
        Object old = statusProps.setProperty(prop, value);
        try {
            writeProperties();
            result = true;
        } catch (Exception e) {
            // If the domain step held "init" and a write of "complete" fails, "init" is restored
            // and false is returned. If the key was new, it is removed so the getter goes back to
            // "undefined".
            if (old != null) {
                statusProps.setProperty(prop, (String)old);
            } else {
                statusProps.remove(prop);
            }
        }
        return result;
    }

    private String getProperty(String prop) {
        String result = null;
        if (statusProps != null) {
            result = statusProps.getProperty(prop);
        }
        // Callers never get null. An absent key reads as UNDEFINED, so "undefined" cannot be told
        // apart from a stored value of "undefined".
        return (result == null) ? UNDEFINED : result;
    }

    public String getconfigStatusFilepath() {
        return configStatusFilepath;
    }

    public void setconfigStatusFilepath(String configStatusFilepath)
	throws ConsoleConfigException {
        // A null path is stored but no file is opened, so configStatusFile and exists() still
        // refer to the previous file. A non-null path is created or loaded into the same
        // statusProps, so keys read earlier are kept unless the new file overrides them.
        this.configStatusFilepath = configStatusFilepath;
	if (configStatusFilepath != null) {
	    createConfigStatusFile();
	}	
    }

    public boolean exists() {
	boolean result = false;

	if (configStatusFile != null) {
	    result = configStatusFile.exists();
	}

	return result;
    }

    public boolean setDomainInit() {
        return updateProperty(DOMAIN, INIT);
    } 

    public boolean setDomainComplete() {
        return updateProperty(DOMAIN, COMPLETE);
    }

    public boolean setSubdirsInit() {
        return updateProperty(SUBDIRS, INIT);
    }

    public boolean setSubdirsComplete() {
        return updateProperty(SUBDIRS, COMPLETE);
    }

    public boolean setContainerInit() {
        return updateProperty(CONTAINER, INIT);
    }

    public boolean setContainerComplete() {
        return updateProperty(CONTAINER, COMPLETE);
    }

    public boolean setKeyEntryInit() {
        return updateProperty(KEYENTRY, INIT);
    }

    public boolean setKeyEntryComplete() {
        return updateProperty(KEYENTRY, COMPLETE);
    }

    public boolean setUpgradeInit() {
        return updateProperty(UPGRADE, INIT);
    }

    public boolean setUpgradeComplete() {
        return updateProperty(UPGRADE, COMPLETE);
    }

    public boolean setInitialConfigInit() {
        return updateProperty(INITCONF, INIT);
    }

    public boolean setInitialConfigComplete() {
        return updateProperty(INITCONF, COMPLETE);
    }

    /**
     * The user name goes under the username key. Like the step setters, it returns false and keeps
     * the old value when the write fails.
     */
    public boolean setUserName(String userName) {
        return updateProperty(USERNAME, userName);
    }

    public String getDomainStatus() {
        return getProperty(DOMAIN);
    }

    public String getSubdirsStatus() {
        return getProperty(SUBDIRS);
    }

    public String getContainerStatus() {
        return getProperty(CONTAINER);
    }

    public String getKeyEntryStatus() {
        return getProperty(KEYENTRY);
    }

    public String getUpgradeStatus() {
        return getProperty(UPGRADE);
    }

    public String getInitialConfigStatus() {
        return getProperty(INITCONF);
    }

    public String getUserName() {
        return getProperty(USERNAME);
    }

    public boolean isDomainComplete() {
        boolean result = false;

        // getDomainStatus never returns null, so equals is called on a real string. "init" and
        // "undefined" both give false here.
        if (getDomainStatus().equals(COMPLETE)) {
            result = true;
        }

        return result;
    }

    public boolean isSubdirsComplete() {
        boolean result = false;

        if (getSubdirsStatus().equals(COMPLETE)) {
            result = true;
        }

        return result;
    }

    public boolean isContainerComplete() {
        boolean result = false;

        if (getContainerStatus().equals(COMPLETE)) {
            result = true;
        }

        return result;
    }

    public boolean isKeyEntryComplete() {
        boolean result = false;

        if (getKeyEntryStatus().equals(COMPLETE)) {
            result = true;
        }

        return result;
    }

    public boolean isUpgradeComplete() {
        boolean result = false;

        if (getUpgradeStatus().equals(COMPLETE)) {
            result = true;
        }

        return result;
    }

    public boolean isInitialConfigComplete() {
        boolean result = false;

        // This check works like the others, so true means setInitialConfigComplete succeeded,
        // either in this object or in the file that was loaded.
        if (getInitialConfigStatus().equals(COMPLETE)) {
            result = true;
        }

        return result;
    }
}
