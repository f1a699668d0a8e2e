package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.CachePersistenceException;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedAttributeDataObject;
import com.sun.cacao.cached.CachedMBean;
import com.sun.cacao.cached.CachedMBeanType;
import com.sun.cacao.cached.CanonicalObjectCache;
import com.sun.cacao.cached.impl.server.ServerCacheManager;
import com.sun.cacao.cached.impl.server.ServerCacheManagerMBean;
import com.sun.cacao.cached.impl.server.TaskInfoMap;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Gauge;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectionNotification;

/** 
 * This class is a proxy of the ClientCacheManager on the server-side. All the
 * MBeans which belongs to the JVM where it runs will then appear as being 
 * included in the ClientCacheManager of the server-side.
 *
 * Implemented as MBean it's able to send notifications when its state is
 * modified.
 */
public class ClientCacheManager extends NotificationBroadcasterSupport
	implements ClientCacheManagerMBean, MBeanRegistration, DynamicMBean  
{
    /*
     * Logger
     */
    private static Logger logger = Logger.getLogger(
        ClientCacheManager.class.getPackage().getName());
    private static final String LOG_CLASS = 
        ClientCacheManager.class.getName();
    
    /** proxy to the ServerCacheManager */
    private ServerCacheManagerMBean serverCacheManager = null;
    
    /** Object Storage holding the MBeans and their CachedAttributes */
    private MBeanServer cache = null;
    
    /** hostname of the server hosting the CachedAgent */
    private String serverHostName = null;
    
    /** status of the CachedAgent */
    private String serverStatus = "OFFLINE";
    
    /** 
     * persistent status of the CachedAgent.
     * can differ from serverStatus only when the server is contacted.
     */      
    private String persistentServerStatus = null;
    
    /**
     * ID of the persistent storage for the persistentServerStatus attribute,
     * <code>null</code> when the cached data object has never been stored.
     */
    private Object persistentServerStatusID = null;
    
    /** filter patterns */
    private ObjectName[] filterPatterns = null;
    
    /** number of retries to obtain a connection to the server */
    private int connectionRetries = 0;
    
    /** date of last disconnection */
    private Date connectionLostDate = null;
    
    /** date of last reconnection */
    private Date connectionEstablishedDate = null;
    
    
    /* maps the MBean ObjectName to its Class Name
     * needed for interfaces caching analysis
     */
    private Map objectNameToClassName = null;
    
    /**
     * maps Class Names to their CachedMBeanType.
     */
    private Map classNameToCachedMBeanType = null;
    
    /** MBeanImpl of this ClientCacheManager */
    private StandardMBean mbeanDelegate;
    
    /** ObjectName of the ClientCacheManager */
    private ObjectName objectName = null;
    
    /** should the ClientCacheManager reconnect to server in case of failure */
    private boolean reconnectEnabled = true;
    
    /** 
     * difference in milliseconds between system time of client and server.
     * negative means the server clock is behind the client, e.g -1000ms means
     * that the server is running 1s late.
     * positive means that the server clock is ahead the client, e.g. 1000ms
     * means that the server is running 1s in advance.
     */
    private long timeOffset = 0;
    
    /**
     * ID of the persistent storage for the timeOffset attribute,
     * <code>null</code> when the cached data object has never been stored.
     */
    private Object timeOffsetID = null;
    
    /** Instrumentation counters **/
    private Counter attributeChangeNotificationCnt;
    private Counter attributeChangeForcedNotificationCnt;
    /** Gauge over the duration of caching policies changes **/
    private Gauge cachingPoliciesChanges;
    /** Gauge over the deleting of attributes in storage **/
    private Gauge deleteFromStorageDuration;
    
    /* timer used to write asynchronously into storage */
    private static Timer persistenceWriterTimer = null;
    
    // connection
    private CachedMBeanServerConnection cmbsc;
    
    // maps the ObjectName with ClientCachedMBeanProxy
    private Map objectNameToClientCachedMBeanProxy = null;
    
    /** true if servers and client are on the same VM */
    private boolean isLoopbackConnection = false;
    
    /** is SoftReference used as manual store overflow strategy */
    private boolean useSoftReference = false;
    
    /** 
     * Constructs a <code>ClientCacheManager</code> MBean.
     */
    public ClientCacheManager() {
        // No connection means loopback mode.
        this(null);
    }
    
    /**
     * Constructs a <code>ClientCacheManager</code> MBean.
     *
     * @param cmbsc cached connection to the supervised server,
     * <code>null</code> for a loopback connection
     */
    public ClientCacheManager(CachedMBeanServerConnection cmbsc) {
	this.cmbsc = cmbsc;
	// A null connection means loopback. The loopback branches below cast serverCacheManager to
	// ServerCacheManager, so setProxy must receive one in that mode.
	isLoopbackConnection = (cmbsc == null);
	initDelegate();
    }
    
    /*
     * Initialize the MBeanImpl delegate. The Java6 StandardMBean constructor
     * has an additional boolean parameter which imposes the immutable nature
     * of the MBeanInfo. This is exactly what this ClientCacheManager needs, so
     * we let's use Java6 StandardMBean if available, otherwise we simply fall
     * back to the regular StandardMBean, looking up the constructor by
     * reflection.
     */
    private void initDelegate() {
	// Any exception in this block falls back to the two-argument delegate, including one thrown
	// while creating counters. On that path the counters and gauges stay null, as they also do
	// when Statistics.getInstance() returns null. That is why every use of them is null-checked.
	try {
	    Constructor constructor =
		StandardMBean.class.getConstructor(Object.class, Class.class,
						   Boolean.TYPE);
	    mbeanDelegate = (StandardMBean) constructor.newInstance(
		this, ClientCacheManagerMBean.class, Boolean.TRUE);
	    Statistics stats = Statistics.getInstance();
	    if (stats != null) {
		attributeChangeNotificationCnt = stats.createCounter(
		    "cached.client.attrChangeNotification", false);
		attributeChangeForcedNotificationCnt = stats.createCounter(
		    "cached.client.attrChangeForcedNotification", false);
		cachingPoliciesChanges = stats.createGauge(
		    "cached.client.cachingPoliciesChanges");
		deleteFromStorageDuration = stats.createGauge(
		    "cached.client.mbeanProxy.deleteFromStorageTime"); 
	    }
	} catch (Exception e) {
	    // no Java6
	    try {
		mbeanDelegate =
		    new StandardMBean(this, ClientCacheManagerMBean.class);
	    } catch (Exception ex) {
		throw new RuntimeException("Cannot create MBean", ex);
	    }
	}
    }
    
    /** 
     * Set a Map that maps ClassName to their CachedMBeanType.
     *
     * @param classNameToCachedMBeanType The Map
     */
    public void setClassNameToCachedMBeanType(Map classNameToCachedMBeanType) {
        this.classNameToCachedMBeanType = classNameToCachedMBeanType;
    }
    
    /** 
     * Set a Map that maps MBean's objectNames to their corresponding class.
     * Used to get CachedMBeanType from classname.
     *
     * @param objectNameToClassName the Map mentioned above.
     */
    public void setObjectNameToClassName(Map objectNameToClassName) {
        this.objectNameToClassName = objectNameToClassName;
    } 
    
    /**
     * Set a Map that contains a ClientCachedMBeanProxy for each mbean stored
     * in this associated ClientCacheManager.
     * @param objectNameToClientCachedMBeanProxy Map between MBeans' ObjectNames
     * and a local cached proxy.
     */
    public void setObjectNameToClientCachedMBeanProxy(Map objectNameToClientCachedMBeanProxy) {
        this.objectNameToClientCachedMBeanProxy = objectNameToClientCachedMBeanProxy;
    }
    
    public ObjectName[] getFilterPatterns() {
        return filterPatterns;
    }
    
    public void setFilterPatterns(ObjectName[] filterPatterns) {
        this.filterPatterns = filterPatterns;
    }
    
    public String getMBeanInterfaceName() {
        return ClientCacheManagerMBean.class.getName();
    }
    
    public String getServerHostName() {
        return serverHostName;
    }
    
    protected void setSoftReferenceUsed(boolean enabled) {
        this.useSoftReference = enabled;
    }
    
    public boolean isSoftReferenceUsed() {
        return useSoftReference;
    }
    
    public void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
    }
    
    public String getServerStatus() {
        return serverStatus;
    }
    
    public void setServerStatus(String status) {
        String oldValue = serverStatus;
        serverStatus = status;
        logger.log(Level.FINE, "Cached connection to {0} status {1}",
            new Object [] {serverHostName, status});
        sendAttrNotif("ServerStatus", String.class.getName(), oldValue, serverStatus);
    }
    
    
    /**
     * Set persistent attribute serverStatus. The attribute is used as indicator
     * if the connection between the client hosting this ClientCacheManager and
     * its associated CacheManager holds some cached MBeans which were
     * initialized by a previous connection.
     */
    public void setPersistentServerStatus(String status) {  
        if (status == null)
            throw new IllegalArgumentException("Invalid status");
        
        // return directly if actually synchronized
        if (status.equals(persistentServerStatus))
            return;
        
        String oldPersistentValue = persistentServerStatus;
        persistentServerStatus = status;
        
        logger.log(Level.FINE, "Cached connection to {0} persistent status {1}",
            new Object [] {serverHostName, status});
        
        if (cmbsc != null && cmbsc.getPersistenceToolkit() != null) {
            // objectName is set only in preRegister, so this record carries a null objectName if
            // the status is stored before registration.
            CachedAttributeDataObject cado = new CachedAttributeDataObject(
                cmbsc.getConnectionID(),
                objectName,
                this.getClass().getName(),
                "PersistentServerStatus",
                String.class.getName(),
                persistentServerStatus,
                new java.util.Date(),
                null,
                persistentServerStatusID);
            // The returned ID is fed back into the next data object, so later stores reuse the
            // same storage handle. If storing fails, the ID is kept, the in-memory value has
            // already changed, and the notification below is still sent.
            try {
                persistentServerStatusID = cmbsc.getPersistenceToolkit().
                    storeCachedAttribute(cado);
            } catch (CachePersistenceException ex) {
                logger.log(Level.FINE, "Unable to store server status", ex);
            }
        }
        
        sendAttrNotif("PersistentServerStatus", String.class.getName(), 
            oldPersistentValue, persistentServerStatus);
    }
    
    /*
     * get the persistent serverStatus.
     */
    public String getPersistentServerStatus() {
        return persistentServerStatus;
    }
    
    /**
     * needed for local proxy
     */
    public void setProxy(ServerCacheManagerMBean proxy) {
        this.serverCacheManager = proxy;
    }
    
    /**
     * Get the corresponding client cached MBean proxy.
     * The returned instance can be used to safely handle MBean attributes.
     *
     * @throws InstanceNotFoundException if the objectName is unknown by this
     * ClientCacheManager.
     */
    private ClientCachedMBeanProxy getCachedMBeanProxy(ObjectName objectName)
        throws InstanceNotFoundException {
        // Requires setObjectNameToClientCachedMBeanProxy to have been called. A missing entry is
        // reported as InstanceNotFoundException rather than as null.
        ClientCachedMBeanProxy proxy = 
            (ClientCachedMBeanProxy) objectNameToClientCachedMBeanProxy.
            get(objectName);
        if (proxy == null) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        return proxy;
    }
    
    public boolean isCachedAttributeInitialized(ObjectName objectName,
						String name)
        throws InstanceNotFoundException, AttributeNotFoundException {
	CachedAttribute ca = null;
	// In loopback mode the server is asked directly. A null or empty result ends in
	// AttributeNotFoundException, just like a proxy without the attribute.
	if (isLoopbackConnection) {
	    ServerCacheManager scm = (ServerCacheManager) serverCacheManager;
            CachedAttribute [] res = scm.getCachedAttributes(objectName,
                new String [] {name});
            if (res != null && res.length > 0)
                ca = res[0];
	} else {
	    ClientCachedMBeanProxy proxy = getCachedMBeanProxy(objectName);
	    ca = proxy.getCachedAttribute(name);
	}
        if (ca == null)
            throw new AttributeNotFoundException("Attribute not cached: " + name);
        return ca.isInitialized();
    }
    
    public AttributeCachingPolicyMap getAttributeCachingPolicies(ObjectName objectName)
        throws InstanceNotFoundException
    {
	if (isLoopbackConnection) {
	    ServerCacheManager scm = (ServerCacheManager) serverCacheManager;
	    return scm.getAttributeCachingPolicyMap(objectName);
	} else {
	    ClientCachedMBeanProxy proxy = getCachedMBeanProxy(objectName);
	    // The proxy's policies are copied into a new map rather than returned directly.
	    return new AttributeCachingPolicyMap(proxy.getAttributeCachingPolicies());
	}
    }
    
    public AttributeCachingPolicyMap getDefaultCachingPolicies(ObjectName objectName)
        throws InstanceNotFoundException
    {
	if (isLoopbackConnection) {
	    ServerCacheManager scm = (ServerCacheManager) serverCacheManager;
	    return scm.getDefaultCachingPolicies(objectName);
	} else {
	    ClientCachedMBeanProxy proxy = getCachedMBeanProxy(objectName);
	    return new AttributeCachingPolicyMap(proxy.getDefaultCachingPolicies());
	}
    }
    
    /**
     * this method will completely reset the attribute caching policies
     * except when the client is in offline mode. use modifyAttributeCachingPolicies
     * when the client is supposed to be connected.
     */
    public void setAttributeCachingPolicies(ObjectName objectName,
        AttributeCachingPolicyMap newPolicies) throws InstanceNotFoundException {
        // Policies are only replaced while not OFFLINE and once a server proxy is set; otherwise a
        // RuntimeException is thrown.
        if (getServerStatus().equals("OFFLINE") || serverCacheManager == null)
            throw new RuntimeException("unable to connect to server");
        
        long startTime = System.currentTimeMillis();
        if (isLoopbackConnection) {
            serverCacheManager.setAttributeCachingPolicies(objectName, newPolicies);
            if (cachingPoliciesChanges != null)
                cachingPoliciesChanges.addSample(System.currentTimeMillis()-startTime);
        } else {
            // The local proxy is updated before the server. If the server call throws, the client
            // keeps the new policies and no gauge sample is taken.
            ClientCachedMBeanProxy proxy = getCachedMBeanProxy(objectName);
            proxy.setAttributeCachingPolicies(newPolicies);
            serverCacheManager.setAttributeCachingPolicies(objectName, newPolicies);
            if (cachingPoliciesChanges != null)
                cachingPoliciesChanges.addSample(System.currentTimeMillis()-startTime);
        }
    }
    
    /**
     * Set SamplePeriod, IsActive and/or IsInitialized of policies of remote
     * CachedAttributes.
     */
    public void modifyAttributeCachingPolicies(
	ObjectName objectName, AttributeCachingPolicyMap newPolicies,
	boolean cascade, boolean resetOthers)
	throws InstanceNotFoundException
    {
        long startTime = System.currentTimeMillis();
        if (isLoopbackConnection) {
            serverCacheManager.setAttributeCachingPolicies(objectName, 
                newPolicies);
            if (cachingPoliciesChanges != null)
                cachingPoliciesChanges.addSample(System.currentTimeMillis()-startTime);
        } else {
            // In remote mode the server is not updated in this call. The policies returned by the
            // proxy are queued through the connection and applied later. The loopback branch
            // applies newPolicies as a full replacement and ignores resetOthers.
            ClientCachedMBeanProxy proxy = getCachedMBeanProxy(objectName);
            // modify the client policies and send back the modified ones
            AttributeCachingPolicyMap m =
                proxy.modifyAttributeCachingPolicies(newPolicies, resetOthers);
            //  upgrade the policies on the server side via the ChangeQueue
            cmbsc.queueCachingPolicyChange(objectName, m, false);
            if (cachingPoliciesChanges != null)
                cachingPoliciesChanges.addSample(System.currentTimeMillis()-startTime);
        }
    }
    
    /**
     * get Map of caching policies modified since last call of this method (aged
     * policies not included).
     */
    public AttributeCachingPolicyMap getModifiedAttributeCachingPolicies(
        ObjectName objectName) throws InstanceNotFoundException {
        ClientCachedMBeanProxy proxy = getCachedMBeanProxy(objectName);
        return proxy.getModifiedAttributeCachingPolicies();
    }
    
    /**
     * Returns the array of readable ancestors class names for class name
     * bindings to interfaces. Needed for interface caching analysis.
     *
     * @param objectName identifies the MBean whose class we want to analyse
     *
     * @return ordered array of interfaces to cache
     */
    public String [] getClassAncestors(ObjectName objectName)
        throws InstanceNotFoundException
    {
        // Requires both maps to have been set. An unknown ObjectName throws
        // InstanceNotFoundException, while a known class without a CachedMBeanType returns null.
        String mbeanClass = (String) objectNameToClassName.get(objectName);
        if (mbeanClass != null) {
            CachedMBeanType mbeanType = 
                (CachedMBeanType) classNameToCachedMBeanType.get(mbeanClass);
            if (mbeanType != null)
                return mbeanType.getAncestors();
            else
                // no CachedMBeanType known for this class
                return null;
        } else {
            throw new InstanceNotFoundException(objectName.toString());
        }
    }
    
    /**
     * Get time stamp of last refresh of this CachedAttribute value.
     *
     * @return date of last refresh, <code>null</code> if value was never
     * refreshed so far (any value independent to <code>isInitialized</code>)
     */
    public Date getLastRefresh(ObjectName objectName, String attribute) {
	// Here an unknown MBean in either mode yields null, not InstanceNotFoundException.
	if (isLoopbackConnection) {
	    try {
		return serverCacheManager.getRefreshTimeStamp(objectName, attribute);
	    } catch (InstanceNotFoundException ex) {
		return null;
	    }
	} else {
	    ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy) objectNameToClientCachedMBeanProxy.get(objectName);
	    if (proxy == null) return null;
	    Date d = proxy.getLastRefresh(attribute);
	    if (d == null) return d;
	    // The proxy's refresh date is shifted by timeOffset. For a refresh at 10:00:00.000 with an
	    // offset of -1000 ms, the caller gets 09:59:59.000. The loopback branch returns the server
	    // timestamp unshifted.
	    return new Date(d.getTime()+timeOffset);
	}
    }
    
    /** Refresh defined cachedAttributes for this MBean.
     */
    public void refreshCachedAttributes(ObjectName objectName, String [] ids)
        throws InstanceNotFoundException {
	if (isLoopbackConnection) {
	    serverCacheManager.refreshCachedAttributes(objectName, ids);
	} else {
	    ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)
		objectNameToClientCachedMBeanProxy.get(objectName);
	    if (proxy == null)
		throw new InstanceNotFoundException(objectName.toString());
	    // An IOException from the proxy is wrapped unchecked, because this method declares only
	    // InstanceNotFoundException.
	    try {
		proxy.refreshCachedAttributes(ids);
	    } catch (IOException e) {
		throw new RuntimeException(e);
	    }
	}
    }
    
    /** MBeanRegistration **/
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        // The server becomes the store used by getMBeanCount and queryMBeanNames. The name becomes
        // the key of every persisted record for this manager.
        cache = server;
        objectName = name;
        return name;
    }
    
    /**
     * force refresh of all cached attributes for the mbean identified by the
     * argument objectName.
     *
     * @param objectName ObjectName of the targeted MBean
     */
    public void refreshAllCachedAttributes(ObjectName objectName)
        throws InstanceNotFoundException {
        if (isLoopbackConnection) {
            serverCacheManager.refreshAllCachedAttributes(objectName);
        } else {
            ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy) 
                objectNameToClientCachedMBeanProxy.get(objectName);
            if (proxy == null)
                throw new InstanceNotFoundException(objectName.toString());
            try {
                proxy.refreshAllCachedAttributes(false);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * force refresh of all cached attributes for the mbean identified by the
     * argument objectName (in forced mode).
     *
     * @param objectName ObjectName of the targeted MBean
     */
    public void refreshAllCachedAttributesForced(ObjectName objectName)
        throws InstanceNotFoundException {
        if (isLoopbackConnection) {
            serverCacheManager.refreshAllCachedAttributesForced(objectName);
            if (attributeChangeForcedNotificationCnt != null)
                attributeChangeForcedNotificationCnt.incrementValue();
        } else {
            ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy) 
                objectNameToClientCachedMBeanProxy.get(objectName);
            if (proxy == null)
                throw new InstanceNotFoundException(objectName.toString());
            // The forced-refresh counter counts only refreshes that returned without an
            // IOException.
            try {
                proxy.refreshAllCachedAttributes(true);
                if (attributeChangeForcedNotificationCnt != null)
                    attributeChangeForcedNotificationCnt.incrementValue();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    public void postRegister(Boolean b) {
    }
    
    public void postDeregister() {
        // Persisted attributes are removed only when a persistence toolkit exists. Removal may
        // complete after deregistration if a timer is set.
        if (cmbsc != null && cmbsc.getPersistenceToolkit() != null)
            removePersistentAttributes();
    }
    
    public void preDeregister() throws Exception {
    }
    
    /** implementation of operations **/
    
    public int getWaitingQueueSize() throws IOException {
        // These operations need the server. They fail with IOException while OFFLINE or before
        // setProxy.
        if (getServerStatus().equals("OFFLINE") || serverCacheManager == null)
            throw new IOException("unable to connect to server");
        
        return serverCacheManager.getWaitingQueueSize();
    }
    
    public void setTaskPoolSize(int size) throws IOException {
        if (getServerStatus().equals("OFFLINE") || serverCacheManager == null)
            throw new IOException("unable to connect to server");
        
        serverCacheManager.setTaskPoolSize(size);
    }
    
    public int getTaskPoolSize() throws IOException {
        if (getServerStatus().equals("OFFLINE") || serverCacheManager == null)
            throw new IOException("unable to connect to server");
        
        return serverCacheManager.getTaskPoolSize();
    }
    
    // uptime in ms
    public long getConnectionUptime() {
        // Returns 0 while no established date is set and whenever the status is OFFLINE, because
        // the getter hides the date then. For example, established 5000 ms ago gives 5000.
        Date init = getConnectionEstablishedDate();
        if (init != null) {
            return System.currentTimeMillis() - init.getTime();
        } else {
            return 0;
        }
    }
    
    public long getServerTimeOffset() {
        return timeOffset;
    }
    
    public void setServerTimeOffset(long offset) {
        // do not consider offset changes below 2 minute
	if (Math.abs(offset-timeOffset) < 120000) {
	    return;
	}
        logger.log(Level.FINE, "Detected new time offset with host ''{0}'': {1}ms",
            new Object [] {serverHostName, new Long(offset)});
        timeOffset = offset;
        
        if (cmbsc != null && cmbsc.getPersistenceToolkit() != null) {
            CachedAttributeDataObject cado = new CachedAttributeDataObject(
                cmbsc.getConnectionID(),
                objectName,
                this.getClass().getName(),
                "ServerTimeOffset",
                Long.class.getName(),
                new Long(timeOffset),
                new java.util.Date(),
                null,
                timeOffsetID);
            try {
                timeOffsetID = cmbsc.getPersistenceToolkit().
                    storeCachedAttribute(cado);
            } catch (CachePersistenceException ex) {
                logger.log(Level.FINE, "Unable to store server time offset", ex);
            }
        }
    }
    
    public int getConnectionRetries() {
        return connectionRetries;
    }
    
    public void setConnectionRetries(int connectionRetries) {
        // A notification is sent even when the value is unchanged.
        Integer oldValue = new Integer(this.connectionRetries);
        this.connectionRetries = connectionRetries;
        sendAttrNotif("ConnectionRetries", int.class.getName(), oldValue,
            new Integer(this.connectionRetries));
    }
    
    /**
     * The lost date is hidden only while ONLINE, and the established date only while OFFLINE. Any
     * other status exposes both.
     */
    public Date getConnectionLostDate() {
        // no lost date while the connection is online
        if (getServerStatus().equals("ONLINE"))
            return null;
        
        return connectionLostDate;
    }
    
    public void setConnectionLostDate(Date connectionLostDate) {
        Date oldValue = this.connectionLostDate;
        this.connectionLostDate = connectionLostDate;
        sendAttrNotif("ConnectionLostDate", Date.class.getName(), oldValue, 
            connectionLostDate);
    }
    
    public Date getConnectionEstablishedDate() {
        // no established date while the connection is offline
        if (getServerStatus().equals("OFFLINE"))
            return null;
        
        return connectionEstablishedDate;
    }
    
    /**
     * The toolkit is captured now, but the connection ID is read when the task runs. Deletion is
     * keyed on connectionID plus objectName. Failures are logged at INFO and not rethrown, and the
     * duration sample is recorded whether or not the delete succeeded.
     */
    void removePersistentAttributes() {
	final CachePersistenceToolkit persistenceToolkit =
	    cmbsc.getPersistenceToolkit();
        schedulePersistenceTask(new TimerTask() {
                public void run() {
		    String connectionId = cmbsc.getConnectionID();
                    logger.logp(Level.FINEST, LOG_CLASS, "removeCachedAttributes",
				"removing cached attributes of MBean {0} from persistence of connection {1}",
				new Object[] { objectName, connectionId });
		    long startTime = System.currentTimeMillis();
                    try {
                        Map keyValues = new HashMap(2);
                        keyValues.put("connectionID", connectionId);
                        keyValues.put("objectName", objectName);
                        persistenceToolkit.deleteCachedAttributes(keyValues);
                    } catch (Exception exception) {
                        logger.logp(Level.INFO, LOG_CLASS, "removeCachedAttributes",
				    "error removing cached attributes for MBean " + objectName +
				    " from persistence of connection " + connectionId,
				    exception);
                    }
		    if (deleteFromStorageDuration != null)
			deleteFromStorageDuration.addSample(System.currentTimeMillis()-startTime);
                }
            }, 0);
    }
    
    /**
     * The timer is static and shared by all instances. Without one, the task runs synchronously on
     * the caller's thread, for example inside postDeregister. time is the delay in milliseconds.
     */
    void schedulePersistenceTask(TimerTask task, int time) {
        Timer writer = persistenceWriterTimer;
        if (writer != null) {
            writer.schedule(task, time);
        } else {
            task.run();
        }
    }
    
    /**
     * This sets the static timer, so calling it on any instance affects every ClientCacheManager.
     */
    void setPersistenceWriterTimer(Timer timer) {
        persistenceWriterTimer = timer;
    }
    
    
    // BROADCAST
    public void setConnectionEstablishedDate(Date connectionEstablishedDate) {
        Date oldValue = this.connectionEstablishedDate;
        this.connectionEstablishedDate = connectionEstablishedDate;
        sendAttrNotif("ConnectionEstablishedDate", Date.class.getName(), oldValue,
            connectionEstablishedDate);
    }
    
    /*
     * Locking mechanism to ensures that two threads will not send duplicate
     * notif sequence numbers.
     */
    private Object notifLock = new Object();
    
    /* 
     * Notification Sequence number 
     */
    private long seqNumber = 0;
    
    // helper method for proper sending of Attribute Change Notifications
    private void sendAttrNotif(String attrName, String attrType, Object oldValue,
        Object newValue) {
        
        // Incrementing seqNumber under notifLock gives each attribute change notification a
        // distinct sequence number. disconnect() draws from the same counter under the same lock.
        synchronized( notifLock ) {
            AttributeChangeNotification attrNotif =
                new AttributeChangeNotification(this,
                seqNumber++,
                System.currentTimeMillis(),
                "Attribute \"" + attrName + "\" changed",
                attrName,
                attrType,
                oldValue,
                newValue);
            
            // The new value is also put into the user data, so listeners can read it without
            // casting to AttributeChangeNotification.
            attrNotif.setUserData(newValue);
            sendNotification(attrNotif);
        }
	if (attributeChangeNotificationCnt != null)
	    attributeChangeNotificationCnt.incrementValue();
    }
    
    /*
     * Notification sent by ClientCachedMBeans as soon as one of their
     * CachedAttribute verifies in <code>newValue()</code> that their associated
     * server-side CachedMBean upgraded its AttributeCachingPolicyMap, this even
     * if the new AttributeCachingPolicyMap is not the same as the one present
     * on the client in the corresponding CachedMBean.
     */
    void sendCachingPoliciesUpgraded(ObjectName objectName, Map cachingPolicies) {
        // This draws from the same seqNumber counter as the attribute change notifications. The
        // user data is a two-element array: the canonical name string, then the policy map as
        // given.
        synchronized( notifLock ) {
            Notification n = new Notification(
                "cached.mbean.policies.changed", this,
                seqNumber++, System.currentTimeMillis(),
                "Caching policies upgraded");
            n.setUserData(new Object [] {objectName.getCanonicalName(), cachingPolicies});
            sendNotification(n);
        }
    }
    
    /* Debug & test support */
    
    public Integer getMBeanCount() {
        return cache.getMBeanCount();
    }
    
    public String queryMBeanNames(String pattern) {
        StringBuffer buf = new StringBuffer();
        // A null or empty pattern queries every name. Each name is followed by a newline, and any
        // exception is appended to the text instead of being thrown.
        if (pattern == null || pattern.equals(""))
            pattern = "*:*";
        
        try {
            ObjectName pat = new ObjectName(pattern);
            Set res = cache.queryNames(pat, null);
            Iterator ite = res.iterator();
            while (ite.hasNext()) {
                ObjectName on = (ObjectName) ite.next();
                buf.append(on.toString() + "\n");
            }
        } catch (Exception ex) {
            buf.append("Exception : " + ex.toString());
        }
        return buf.toString();
    }
    
    public Object getAttribute(String attribute) throws AttributeNotFoundException,
	MBeanException, ReflectionException {
	return mbeanDelegate.getAttribute(attribute);
    }
    
    public AttributeList getAttributes(String[] attributes) {
	return mbeanDelegate.getAttributes(attributes);
    }
    
    public MBeanInfo getMBeanInfo() {
	return mbeanDelegate.getMBeanInfo();
    }
    
    public Object invoke(String actionName, Object[] params, String[] signature)
	throws MBeanException, ReflectionException {
	return mbeanDelegate.invoke(actionName, params, signature);
    }
    
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
	InvalidAttributeValueException, MBeanException, ReflectionException {
	mbeanDelegate.setAttribute(attribute);
    }
    
    public AttributeList setAttributes(AttributeList attributes) {
	return mbeanDelegate.setAttributes(attributes);
    }
    
    public TaskInfoMap getTasksStatus() throws IOException {
        if (getServerStatus().equals("OFFLINE") || serverCacheManager == null)
            throw new IOException("unable to connect to server");
        
        return serverCacheManager.getTasksStatus();
    }
    
    public String[] getRemoteInstrumAttribute(ObjectName objectName, String attribute)
        throws IOException {
        if (getServerStatus().equals("OFFLINE") || serverCacheManager == null)
            throw new IOException("unable to connect to server");
        
        return serverCacheManager.getRemoteInstrumAttribute(objectName, attribute);
    }
    
    public String[] getRemoteInstrumAttributes(ObjectName objectName, String [] attributes)
        throws IOException {
        if (getServerStatus().equals("OFFLINE") || serverCacheManager == null)
            throw new IOException("unable to connect to server");
        
        return serverCacheManager.getRemoteInstrumAttributes(objectName, attributes);
    }
    
    
    /**
     * Get the size of the queue of policy changes waiting to be synchronized
     * with the server.
     *
     * @return the size of the queue, 0 for a loopback connection.
     */
    public int getCachingPoliciesSynchroQueueSize() throws IOException {
	// Loopback has no synchronization queue, so the size is reported as 0.
	if (isLoopbackConnection)
	    return 0;
	return cmbsc.getCachingPoliciesSynchroQueueSize();
    }
    
    public boolean isReconnectEnabled() {
        return reconnectEnabled;
    }
    
    public void setReconnectEnabled(boolean enabled) {
        this.reconnectEnabled = enabled;
    }
    
    public void disconnect() {
        if (cmbsc == null)
            return;
        // send a disconnect notification, this will cause the connection to be
	// cleaned up and turned offline
        synchronized( notifLock ) {
            // Listeners receive this as a NOTIFS_LOST connection notification whose source is this
            // MBean, and they take the offline path as for a real loss. In loopback mode there is
            // no connection, so the method returns before reaching this point.
            JMXConnectionNotification connectionNotif =
                new JMXConnectionNotification(
                JMXConnectionNotification.NOTIFS_LOST,
                this,
                "fake",
                seqNumber++,
                "Manual disconnect",
                null);
            sendNotification(connectionNotif);
        }
    }
    
    /**
     * restore state from persistent storage
     * @param cachedMBean the CachedMBean from which the clientCacheManager
     * should be restored. Is is not automatically added to the cached mbean store.
     */
    protected void restoreFromPersistence(CachedMBean cachedMBean) {
        // Only the fields are restored. Nothing is stored and no notification is sent, and the
        // 2-minute offset threshold is bypassed. The handbacks become the storage IDs, so later
        // writes reuse the restored records.
        CachedAttribute ca =
            (CachedAttribute)cachedMBean.getCachedAttributes().get("PersistentServerStatus");
        if (ca != null) {
            persistentServerStatus = (String)ca.getValue();
            persistentServerStatusID = ca.getHandback();
        }
        
        ca = (CachedAttribute)cachedMBean.getCachedAttributes().get("ServerTimeOffset");
        if (ca != null) {
            // A stored null offset restores as 0.
            timeOffset = (ca.getValue() == null) ? 0 : ((Long)ca.getValue()).longValue();
            timeOffsetID = ca.getHandback();
        }
    }
    
    /**
     * Return the ObjectName of a cascaded ClientCacheManager.
     *
     * The method is Static to allow the use before instance creation.
     *
     * @param cascade cascade string. It must respect the pattern
     * <code>cascade=xxx,</code>, where "xxx" is usually the connectionID of
     * the client.
     *
     * @return a valid ObjectName of a cascaded ClientCacheManager.
     */
    public static ObjectName getCascadedClientCacheManagerName(String cascade) {
        // This is plain concatenation, so the cascade string must end with a comma. For example,
        // "cascade=abc," yields "cascade=abc,com.sun.cacao.cached:type=ClientCacheManagerMBean".
        // An empty string yields the uncascaded name.
        return CanonicalObjectCache.getObjectNameRef(cascade+
            "com.sun.cacao.cached:type=ClientCacheManagerMBean");
    }
    
}
