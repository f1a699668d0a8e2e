package com.sun.web.console.config;

import java.util.Properties;

/**
 * Service interface of a console web container. The factory creates an implementation for the
 * container type, hands it the instance environment with setEnv and the driver calls initialize
 * before any other method.
 */
public interface ConsoleConfigService {

    /**
     * Sets the console instance environment (the instance's config.properties).
     */
    public void setEnv(Properties p);

    /**
     * Prepares the service for use; called once after setEnv.
     */
    public void initialize() throws ConsoleConfigException;

    /**
     * Creates the container instance (domain) of the console.
     * @return 0 on success, else the failing command's code
     */
    public int createConsoleContainer() throws ConsoleConfigException;

    /**
     * Runs the one-time configuration of a new container.
     * @return true if the container must be restarted
     */
    public boolean initialContainerConfig() throws ConsoleConfigException;

    /**
     * Starts the container in "admin" or "user" mode.
     * @return a negative value or the failing command's code on error, else 0
     */
    public int startServer(String mode) throws ConsoleConfigException;

    /**
     * Stops the container, forcibly if harshly is true.
     */
    public int stopServer(boolean harshly) throws ConsoleConfigException;

    public int restartServer(String mode) throws ConsoleConfigException;

    /**
     * @return 0 running, 1 stopped, 2 unknown
     */
    public int statServer() throws ConsoleConfigException;

    /**
     * Creates the console's security certificate and trusts it.
     * @return 0 on success
     */
    public int createCertificate() throws ConsoleConfigException;

    public void disConnectAdmin() throws ConsoleConfigException;

    /**
     * @return the deployed web modules, or null when there are none
     */
    public ConsoleConfigWebModule[] listWebModules() throws ConsoleConfigException;

    public void deployWebModule(ConsoleConfigWebModule cwm) throws ConsoleConfigException;

    public void undeployWebModule(String name) throws ConsoleConfigException;

    public void enableWebModule(String name) throws ConsoleConfigException;

    public void reloadWebModule(String name) throws ConsoleConfigException;

    public String[] getNativeLibraryPaths() throws ConsoleConfigException;

    public boolean setNativeLibraryPaths(String[] libs) throws ConsoleConfigException;

    public String[] getJvmOptions() throws ConsoleConfigException;

    public boolean setJvmOptions(String[] optList) throws ConsoleConfigException;

    /**
     * Writes the JAAS login entry serviceName with the given modules.
     */
    public void createLoginServiceDefinition(String serviceName,
            ConsoleConfigLoginModule[] loginModules) throws ConsoleConfigException;

    /**
     * Replaces the container's shared class path with the given jars or "dir/*.jar" entries.
     */
    public void setSharedJars(String[] clPaths) throws ConsoleConfigException;
}
