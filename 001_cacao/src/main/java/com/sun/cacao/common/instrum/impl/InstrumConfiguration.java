package com.sun.cacao.common.instrum.impl;

import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.common.instrum.InstrumForwarderStatsMBean;
import com.sun.cacao.common.instrum.InstrumStatsMBean;
import com.sun.cacao.container.impl.ContainerPrivate;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.management.ObjectName;

/**
 *  This class is used to store the static configuration flag used to
 *  determine if the instrumentation is activated at the cacao instance level.
 * It also holds the information to determine the configuration of the
 * different instrumentation beans.
 */
public class InstrumConfiguration {
    
    /** Property name used to know if instrumentation is activated or not.
     */
    private static final String INSTRUM_ACTIVATE_PROP = "instrum.active";
    
    // Registered stats objects.
    // Map<String name, User object stat>
    private static Map          registeredStats = new HashMap();
    
    // cacao logger top level name
    public static final String  INSTRUM_TOP_LOGGER_NAME = "com.sun.cacao.instrum";
    
    // Default log level used in cacao instrumentation for all
    // instrumentation implementation when accessible
    public static Level instrumDefaultLogLevel = null;
    
    // Common Domain for all cacao instrumentations
    private static final String  INSTRUM_DOMAIN_NAME = "com.sun.cacao.instrum";
    
    // ObjectName factory used for cacao instrumentation MBeans
    private static ObjectNameFactory instrumfactory = null;
    
    // Object used to synchronize the static properties
    private static Object synch = new Object();
    
    // Flag indicating if the static activation flag has already been touched
    // at least one time by this instance
    private static boolean instrumFlagAlreadyTouch = false;
    
    // Static flag to quickly determine if the instrumentation is activated
    // It has been added to avoid checking property each time
    // it is accessed by one of the cacao instrumentation class
    private static boolean instrumActivated = false;
    
    // Constant used to name stat instance.
    public static final String LOCK_STAT_INST_NAME   = "locks_stats";
    public static final String UNLOCK_STAT_INST_NAME = "unlocks_stats";
    public static final String DEPLOY_STAT_INST_NAME = "deploys_stats";
    public static final String UNDEPLOY_STAT_INST_NAME   = "undeploys_stats";
    
    /** Flag to quickly test instrumentation activation.
     */
    public static boolean isInstrumActivated() {
        // Reads the property only on the first call or after resetInstrumActiveFlag(). Later calls
        // return the cached flag, so changes to the property are ignored until a reset.
        String property = null;
        synchronized (synch) {
            // The property is only read until the flag has been touched
            if (!instrumFlagAlreadyTouch) {
                // Read the container property
                property = ContainerPrivate.getProperty(INSTRUM_ACTIVATE_PROP);
                // Boolean.valueOf is true only for "true" in any case. A missing (null) or other
                // value turns instrumentation off.
                instrumActivated = Boolean.valueOf(property).booleanValue();
                // Marks the flag as read, so the next call skips the property lookup.
                instrumFlagAlreadyTouch = true;
            }
        }
        return instrumActivated;
    }
    
    /**
     * Allows to dynamically activate or deactivate the instrumentation.
     * If the get method is called after this function, the parameter value
     * will be returned by the get method without checking the configuration
     * parameter.
     */
    public static void activateInstrum(boolean on_off) {
        synchronized (synch) {
            // Also marking the flag as touched keeps the next isInstrumActivated() from
            // overwriting this forced value with the property.
            instrumActivated = on_off;
            instrumFlagAlreadyTouch = true;
        }
    }
    
    /** This function will reset the static state of the instrumentation.
     * Next access will go through the setting of the instrum.active property
     * see also isInstrumActivated() & activateInstrum()
     */
    public static void resetInstrumActiveFlag() {
        synchronized (synch) {
            // Only clears the touched flag. instrumActivated keeps its old value until the next
            // isInstrumActivated() call reads the property again.
            instrumFlagAlreadyTouch = false;
        }
    }
    
    /**
     * Once it has been changed by the setter. This function will return the
     * instrumentation default log level
     * see also setInstrumDefaultLogLevel
     */
    public static Level getInstrumDefaultLogLevel() {
        // Returns null until setInstrumDefaultLogLevel() has been called.
        return instrumDefaultLogLevel;
    }
    
    /**
     * This function will set the instrumentation default log level
     * see also getInstrumDefaultLogLevel.
     *
     *  @param level Level to force for each future instrum logger.
     * Note that this function will not reset existing loggers
     */
    public static void setInstrumDefaultLogLevel(Level level) {
        instrumDefaultLogLevel = level;
    }
    
    /**
     *  Return cacao instrumentation subname logger name
     *  the logger name will be <top level>.<instance>
     *
     * @param instance instance name to use when creating the logger name
     */
    public static String getInstrumLoggerName(String instance) {
        StringBuffer newInst = null;
        // Check if we have some parameters
        if (instance == null)
            return null;
        
        // Let's compute the new Instance name
        // <top level>.<instance>
        newInst = new StringBuffer(INSTRUM_TOP_LOGGER_NAME);
        newInst.append('.');
        // Lowercased with spaces turned into '_'. For example "My Inst" gives
        // "com.sun.cacao.instrum.my_inst". A null instance returns null before this point.
        newInst.append(instance.toLowerCase().replace(' ', '_'));
        return newInst.toString();
    }
    
    /**
     *  Return cacao instrumentation subname logger name.
     *  the logger name will be <top level>.<domain>.<instance>
     *
     * @param domain domain name to use when creating the logger name
     * @param instance instance name to use when creating the logger name
     */
    public static String getInstrumLoggerName(String domain, String instance) {
        StringBuffer newInst = null;
        // Check if we have some parameters
        if (instance == null)
            return null;
        
        // Let's compute the new Instance name
        // <top level>[.<domain>].<instance>
        newInst = new StringBuffer(INSTRUM_TOP_LOGGER_NAME);
        // A null domain is left out. For example domain "Net Svc" and instance "Conn" give
        // "com.sun.cacao.instrum.net_svc.conn".
        if (domain != null) {
            newInst.append('.');
            newInst.append(domain.toLowerCase().replace(' ', '_'));
        }
        newInst.append('.');
        newInst.append(instance.toLowerCase().replace(' ', '_'));
        return newInst.toString();
    }
    
    /**
     * Creates a new ObjectName for a cacao Stat from the given instance name.
     *
     * @param instanceName instance name to use while creating the ObjectName
     */
    public static synchronized ObjectName getStatObjectName(String instanceName)
            throws IllegalArgumentException {
        // The factory is created lazily on first use. Every method that touches instrumfactory is
        // static synchronized, so all of them share the class lock and only one factory is ever
        // built. That lock is separate from synch.
        if (instrumfactory == null)
            instrumfactory = new ObjectNameFactory(INSTRUM_DOMAIN_NAME);
        
        return instrumfactory.getObjectName(InstrumStatsMBean.class,
                instanceName);
    }
    
    /**
     * Creates a new ObjectName for a cacao forwarder stats
     * from the given instance name.
     *
     * @param instanceName instance name to use while creating the ObjectName
     */
    public static synchronized ObjectName getForwarderObjectName(String instanceName)
            throws IllegalArgumentException {
        if (instrumfactory == null)
            instrumfactory = new ObjectNameFactory(INSTRUM_DOMAIN_NAME);
        
        return instrumfactory.getObjectName(InstrumForwarderStatsMBean.class,
                instanceName);
    }
    
    /**
     * Creates a new ObjectName pattern for the cacao forwarder stats
     * MBeans that can be registered.
     *
     */
    public static synchronized ObjectName getForwarderObjectNamePattern()
            throws IllegalArgumentException {
        if (instrumfactory == null)
            instrumfactory = new ObjectNameFactory(INSTRUM_DOMAIN_NAME);
        
        return instrumfactory.getObjectNamePattern(
                InstrumForwarderStatsMBean.class);
    }
    
    /**
     * Creates a new ObjectName for a cacao Stat from the given mbean
     * interface and instance name.
     *
     * @param mbeanInterface Interface associated to the MBean.
     * @param instanceName instance name to use while creating the ObjectName
     */
    public static synchronized ObjectName getObjectName(Class mbeanInterface,
            String instanceName) throws IllegalArgumentException {
        if (instrumfactory == null)
            instrumfactory = new ObjectNameFactory(INSTRUM_DOMAIN_NAME);
        
        return instrumfactory.getObjectName(mbeanInterface,
                instanceName);
    }
    
    /** Registers a statistics object under the given name.
     */
    public static void addStatReference(String name, Object stat) {
        // HashMap is not synchronized itself, so every access goes through this lock. Registering
        // the same name again replaces the earlier object.
        synchronized (registeredStats) {
            registeredStats.put(name, stat);
        }
    }
    
    /** Removes the statistics object registered under the given name.
     */
    public static void removeStatReference(String name) {
        synchronized (registeredStats) {
            registeredStats.remove(name);
        }
    }
    
    /** Returns the statistics object registered under the given name.
     */
    public static Object getStatReference(String name) {
        synchronized (registeredStats) {
            // Returns null when nothing is registered under the name.
            return registeredStats.get(name);
        }
    }
}
