/*
 * Declares the management interface of a client-side cache manager. It covers connection state and
 * timing readouts, refreshes of an MBean's cached attributes, reading and changing per-MBean
 * attribute caching policies, queue and task-pool sizes, and reconnect control. The string
 * constants give the name it is registered under, three status strings and two dotted event
 * strings.
 */
package com.sun.cacao.cached;

import java.io.IOException;
import java.util.Date;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

/**
 * Interface of the ClientCacheManager MBean.
 */

public interface ClientCacheManagerMBean {
    /**
     * A parsable ObjectName string made of the package domain and a single type key.
     */
    String OBJECT_NAME = "com.sun.cacao.cached:type=ClientCacheManagerMBean";

    String ONLINE = "ONLINE";

    String OFFLINE = "OFFLINE";

    String SYNCHRONIZING = "SYNCHRONIZING";

    String CACHED_MBEAN_INFO_CHANGED = "cached.mbean.info.changed";

    String CACHED_MBEAN_POLICIES_CHANGED = "cached.mbean.policies.changed";

    ObjectName[] getFilterPatterns();

    Date getConnectionEstablishedDate();

    long getConnectionUptime();

    Date getConnectionLostDate();

    int getConnectionRetries();

    String getMBeanInterfaceName();

    String getServerHostName();

    String getServerStatus();

    String getPersistentServerStatus();

    long getServerTimeOffset();


    /**
     * Takes a list of attribute names, where the next two methods act on every cached attribute of
     * the MBean.
     */
    void refreshCachedAttributes(ObjectName objectName, String[] attributeNames)
        throws InstanceNotFoundException;

    void refreshAllCachedAttributes(ObjectName objectName)
        throws InstanceNotFoundException;

    void refreshAllCachedAttributesForced(ObjectName objectName)
        throws InstanceNotFoundException;

    Date getLastRefresh (ObjectName objectName, String attributeName);

    // Caching Policies
    AttributeCachingPolicyMap getAttributeCachingPolicies(ObjectName objectName)
        throws InstanceNotFoundException;

    void setAttributeCachingPolicies(
                                     ObjectName objectName,
                                     AttributeCachingPolicyMap policies
                                     )
        throws InstanceNotFoundException;

    /**
     * Unlike setAttributeCachingPolicies, this takes two extra flags, resetPolicies and
     * persistPolicies.
     */
    void modifyAttributeCachingPolicies(
                                        ObjectName objectName,
                                        AttributeCachingPolicyMap policies,
                                        boolean resetPolicies,
                                        boolean persistPolicies
                                        )
        throws InstanceNotFoundException;

    AttributeCachingPolicyMap getModifiedAttributeCachingPolicies(ObjectName objectName)
        throws InstanceNotFoundException;

    // MBean Information
    AttributeCachingPolicyMap getDefaultCachingPolicies(ObjectName objectName)
        throws InstanceNotFoundException;

    boolean isCachedAttributeInitialized(ObjectName objectName, String attributeName)
        throws InstanceNotFoundException, AttributeNotFoundException;

    String[] getClassAncestors(ObjectName objectName)
        throws InstanceNotFoundException;

    /**
     * The sizing accessors here and below declare IOException.
     */
    int getCachingPoliciesSynchroQueueSize() throws IOException;

    int getWaitingQueueSize() throws IOException;

    int getTaskPoolSize() throws IOException;

    void setTaskPoolSize(int size) throws IOException;

    /**
     * Returns a boxed Integer, unlike the primitive int sizes above.
     */
    Integer getMBeanCount();

    String queryMBeanNames(String query);

    boolean isReconnectEnabled() throws IOException;

    void setReconnectEnabled(boolean enabled) throws IOException;
}
