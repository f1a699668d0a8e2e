package com.sun.cacao;

import java.util.Properties;

/**
 * Management interface of the container itself.
 */
public interface CacaoMBean {

    String getVersion();

    /**
     * @return the milliseconds since the container MBean was created
     */
    long getUptime();

    String getInstanceName();

    String getVersionCompatibilityList();

    long getFreeMemory();

    long getTotalMemory();

    long getMaxMemory();

    long getUsedMemory();

    Properties getSystemProperties();

    /**
     * @return the module deployment and undeployment timings
     */
    String getStats();

    boolean isShuttingDown();

    /**
     * Stops the modules and connectors, then ends the process.
     */
    void shutDown();

    /**
     * Ends the process at once, without stopping anything.
     */
    void abort();

    void gc();
}
