/*
 * JMX interface of the server-side cache manager, which is itself a NotificationEmitter and
 * MBeanRegistration with a fixed ObjectName. Its operations fall into groups: synchronizing a
 * caller's view of cached MBeans, optionally with timestamps and MBeanInfo; reading, refreshing
 * and writing cached attributes of a target MBean named by ObjectName; forwarding plain attribute
 * and invoke calls; and managing the task pool, caching policies and task status. Most per-MBean
 * methods declare InstanceNotFoundException for a target name that cannot be resolved.
 */
package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedMBean;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanRegistration;
import javax.management.NotificationEmitter;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public interface ServerCacheManagerMBean 
        extends NotificationEmitter, MBeanRegistration{

    /**
     * The name has the domain com.sun.cacao.cached and a single key, type, so it can be passed
     * straight to the ObjectName constructor.
     */
    public static final String OBJECT_NAME= 
        "com.sun.cacao.cached:type=ServerCacheManagerMBean"; 
    
    /**
     * This and the next constant share the cached.mbean.type. prefix and differ only in the final
     * word, changed or removed.
     */
    public static final String CACHED_MBEAN_TYPE_CHANGED =
        "cached.mbean.type.changed"; 
    
    public static final String CACHED_MBEAN_TYPE_REMOVED =
        "cached.mbean.type.removed"; 
    
    /**
     * The value is one above Long.MIN_VALUE, far below any real millisecond time, which leaves
     * Long.MIN_VALUE itself free as a separate value.
     */
    public static final long TS_INVALID_MBEANINFO = Long.MIN_VALUE+1;
    
    /**
     * This is the form without timestamps. It declares IOException, as the two-argument
     * syncWithTimestamps does but the three-argument form does not.
     */
    public ObjectInstance [] synchronize(ObjectName[] names) 
        throws IOException;
    
    /**
     * Synchronization interface.
     * @param names
     * @param timeStamps - marshalled TimeStamps (compatibility format).
     * @param inclMBeanInfo - a true value instructs the impl to get the
     *   corresponding MBeanInfo for the list of object-names.
     */
    public ObjectInstance[] syncWithTimestamps(ObjectName [] names, 
                                               long[]timeStamps, 
                                               boolean inclMBeanInfo);
    
    /*
     * @param names
     * @param timeStamps - marshalled TimeStamps (compatibility format).
     */
    public ObjectInstance[] syncWithTimestamps(ObjectName [] names, 
                                               long[]timeStamps) 
        throws IOException;
    
    /**
     * Interface for fetching only the MBeanInfo transcript.
     * @param names cached-mbean-names for which the MBeanInfo is needed
     * @param versionStamps same size as names
     * @see #synchronize(ObjectName[])
     */
    public String [] synchronizeCachedMBeanTypes(String[] names, 
                                                 int[] versionStamps);
    
    public void activateTaskPool();
    
    public ObjectName[] getFilterPatterns();
    
    /*
     * cached component api 
     */
    public CachedAttribute[] refreshCachedAttributes(
        ObjectName objectName, String[] attrNames)
        throws InstanceNotFoundException;
    
    public CachedAttribute[] refreshAllCachedAttributes(
        ObjectName objectName) throws InstanceNotFoundException;
    
    public CachedAttribute[] refreshAllCachedAttributesForced(
        ObjectName objectName) throws InstanceNotFoundException;
    
    /**
     * Has the same parameters as refreshCachedAttributes and also returns one CachedAttribute
     * array for the named attributes.
     */
    public CachedAttribute[] getCachedAttributes(
        ObjectName objectName, String[] attrNames)
        throws InstanceNotFoundException;
    
    public CachedAttribute[] setCachedAttributes(
        ObjectName objectName, CachedAttribute[] cachedAttrs)
        throws InstanceNotFoundException, ReflectionException;
    
    /**
     * This method and setAttribute, getAttributes, setAttributes and invoke copy the
     * MBeanServerConnection signatures, including IOException, with the target ObjectName as the
     * first argument.
     */
    public Object getAttribute(ObjectName objectName, String attrName)
        throws MBeanException, AttributeNotFoundException,
        InstanceNotFoundException, ReflectionException, java.io.IOException;
    
    public AttributeList getAttributes(ObjectName objectName,
        String[] attrNames)
        throws InstanceNotFoundException, ReflectionException, java.io.IOException;
    
    public void setAttribute(ObjectName objectName, String attrName,
        Object value)
        throws InstanceNotFoundException, AttributeNotFoundException,
        InvalidAttributeValueException, MBeanException,
        ReflectionException, java.io.IOException;
    
    public AttributeList setAttributes(ObjectName objectName,
        AttributeList attrList)
        throws InstanceNotFoundException, ReflectionException, java.io.IOException;
    
    public Object invoke(ObjectName objectName, String operationName,
        Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException,
        ReflectionException, java.io.IOException;
    
    public Date getRefreshTimeStamp(ObjectName objectName, String attrName)
        throws InstanceNotFoundException;
    
    /**
     * This and the two pool-size methods have the same shape as TaskPool's getWaitingQueueSize,
     * getPoolSize and setPoolSize.
     */
    public int getWaitingQueueSize();
    
    public int getTaskPoolSize();
    
    public void setTaskPoolSize(int size);
    
    public void setAttributeCachingPolicies(ObjectName objectName, Map policies)
        throws InstanceNotFoundException;
    
    public void modifyAttributeCachingPolicies(ObjectName [] objectNames,
        AttributeCachingPolicyMap [] policies, 
        boolean removeOldStyleMetadata, boolean force);
    
    public AttributeCachingPolicyMap getDefaultCachingPolicies(ObjectName objectName)
        throws InstanceNotFoundException ;
    
    // convenience methods
    public CachedMBean getCachedMBean(ObjectName objectName)
        throws InstanceNotFoundException;
    
    public String getAttributeCachingPolicies(ObjectName objectName)
        throws InstanceNotFoundException;
    
    /**
     * Returns one long per name passed in the array.
     */
    public long[] getModifiedAttributeCachingPoliciesHashCodes(ObjectName[] objectNames);
    
    public Integer getMBeanCount();
    
    public String queryMBeanNames(String name);
    
    /**
     * The result maps each ObjectName to a TaskInfo array; TaskInfoMap.getEntries can turn it into
     * an array of key and value pairs.
     */
    public TaskInfoMap getTasksStatus();
    
    public Date getServerTime();
    /**
     * Returns a String array for a single attribute; getRemoteInstrumAttributes takes several
     * attribute names at once.
     */
    public String[] getRemoteInstrumAttribute(ObjectName objectName, String attrName);
    public String[] getRemoteInstrumAttributes(ObjectName objectName, String[] attrNames);
    public boolean isPersistent();

}
