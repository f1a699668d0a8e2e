/*
 * Mirrors the MBeans of a JMX MBeanServer into a private cache MBeanServer, with one
 * ServerCachedMBeanProxy per selected MBean, and broadcasts what changes there to client caches as
 * notifications. Registration in the real server runs preRegister, which loads the marshaller and
 * persistence toolkit, then postRegister, which subscribes to the server delegate and caches every
 * MBean that matches the filter patterns, merging attributes reloaded from persistence. After
 * that, delegate registration and unregistration notifications drive addMBean and removeMBean, and
 * notifications from cached MBeans are re-marshalled and passed on. Clients catch up through
 * synchronize or syncWithTimestamps and compare types through synchronizeCachedMBeanTypes.
 * Per-class caching policies come from package.cache.xml and <class>.cache.xml resources and are
 * merged over the class hierarchy into a CachedMBeanType. cachedMBeanInstanceLock guards the cache
 * contents and the notification sequence counter.
 */
package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.AttributeCachingPolicy;
import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedAttributeDataObject;
import com.sun.cacao.cached.CachedMBean;
import com.sun.cacao.cached.CachedMBeanType;
import com.sun.cacao.cached.CanonicalObjectCache;
import com.sun.cacao.cached.ClientCacheManagerMBean;
import com.sun.cacao.cached.ObjectMarshaller;
import com.sun.cacao.cached.impl.CachingPoliciesHandler;
import com.sun.cacao.cached.impl.client.ClientCacheManager;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerCacheManager
    extends NotificationBroadcasterSupport
    implements ServerCacheManagerMBean, NotificationListener {
    
    private static Logger logger = Logger.getLogger(
        ServerCacheManager.class.getPackage().getName());    

    private static final String LOG_CLASS = ServerCacheManager.class.getName();    
    
    /**
     * Only init writes this, and every construction overwrites it, so getCachedMBeanServer()
     * without arguments returns the cache of the most recently constructed manager, whichever
     * instance is asked.
     */
    private static MBeanServer staticCache;
    /**
     * Maps each registered manager's ObjectName to its cache server. preRegister fills it and
     * postDeregister removes the entry, and the weak keys let an entry go once its name is no
     * longer referenced elsewhere.
     */
    static private Map staticONCache = new WeakHashMap();

    /**
     * A private MBeanServer that holds one ServerCachedMBeanProxy under the same ObjectName as
     * each cached real MBean. getAttribute, setAttribute and invoke on this manager are answered
     * here, not by the real server.
     */
    private MBeanServer cache = MBeanServerFactory.newMBeanServer();
    /**
     * Created by init as a synchronized map. addMBean and removeMBean keep it in step with the
     * cache server under cachedMBeanInstanceLock, and lookups by name use it to reach the proxy
     * object itself.
     */
    private Map objectNameToServerCachedMBeanProxy = null;
    /**
     * Filled lazily by createCachedMBeanType, with one entry per class name. Writes and the copy
     * taken in synchronizeCachedMBeanTypes hold its own monitor.
     */
    private final Map classNameToCachedMBeanType = new HashMap();
    /**
     * When true, policy changes and modified-policy hash codes stay with the local proxy instead
     * of being delegated to the cascaded ClientCacheManager. The flag is also handed to every
     * proxy.
     */
    private boolean useCascadeOptim = false;
    private boolean useSoftReference = false;
    /**
     * Holds the base policies per class name as parsed from policy files. A null value records
     * that no file defined the class, so a failed search is not repeated.
     */
    private Map classNameToBaseCachingPolicies = null;
    /**
     * Holds the policy file URLs already opened, so each resource is parsed at most once per
     * manager, even if parsing failed.
     */
    private Set cachingPolicyFiles = null;
    /**
     * Either private to this manager or, when the pseudo.cached.taskpool.size property is set, the
     * JVM-wide globalScheduler and globalTaskPool. postDeregister shuts down only the private
     * ones.
     */
    private Timer scheduler = null;
    private TaskPool taskPool = null;
    /**
     * One daemon timer per JVM, created lazily by getPersistenceWriterTimer. It deletes persisted
     * attributes off the caller's thread.
     */
    private static Timer persistenceWriterTimer = null;
    
    private static Timer globalScheduler = null;
    private static TaskPool globalTaskPool = null;
    
    private static final Method JMX_newMXBeanProxy;
    private static final Class JMX_class;
    static {
        Class jmx = null;
        Method newMXBeanProxy = null;
        // javax.management.JMX is looked up by reflection. When the class or the method is absent,
        // the exception is swallowed, both fields stay null, and getCascadedClientCacheManager
        // falls back to MBeanServerInvocationHandler proxies.
        try {
            jmx = Class.forName("javax.management.JMX");
            newMXBeanProxy = jmx.getMethod("newMXBeanProxy",
                MBeanServerConnection.class, ObjectName.class, Class.class);
        } catch (Exception e) {

        }

        JMX_class = jmx;
        JMX_newMXBeanProxy = newMXBeanProxy;
    }
    /**
     * preRegister sets this field and mbeanServer. Everything after registration needs them, so
     * the manager has to be registered before it is used.
     */
    private ObjectName serverCacheManagerON = null;
    private MBeanServer mbeanServer = null;
    /**
     * These patterns select which MBeans are cached. Null means every MBean of the real server,
     * and the cache queries, the delegate filter and synchronize all follow the same rule.
     */
    private ObjectName[] queryFilterPatterns = null;
    /**
     * Keys the persisted attributes and the task clean-up in a shared pool. In shared mode its
     * last 20 characters also prefix the counter names.
     */
    private String connectionID;
    /**
     * Built in preRegister when objectMarshallerImpl is set. When present, notification payloads
     * go out as CompositeData or encoded strings instead of as the objects themselves.
     */
    private ObjectMarshaller objectMarshaller = null;
    private String objectMarshallerImpl = null;
    /**
     * Names of class-loader MBeans in the real server. When set, the marshaller class or the
     * toolkit factory class is loaded through that loader instead of through Class.forName.
     */
    private ObjectName objectMarshallerLoader = null;
    private CachePersistenceToolkit persistenceToolkit = null;
    private String persistenceToolkitFactory = null;
    private ObjectName persistenceToolkitLoader = null;
    /**
     * Serialises cache registration, removal and the whole synchronize pass, and guards seqNumber
     * for the notifications sent while it is held.
     */
    private final Object cachedMBeanInstanceLock = new Object();
    /**
     * This number is stamped on the notifications this manager builds itself. Forwarded
     * notifications keep the sequence numbers they arrived with.
     */
    private long seqNumber = 0;
    /**
     * Set by setLoopbackServer. A loopback manager exposes its cache through
     * getLoopbackMBeanServer, adds no listeners on cached MBeans, ignores their notifications,
     * sends no registration notifications and rejects syncWithTimestamps.
     */
    private boolean isLoopbackServer = false;
    
    // statistics
    private Counter synchronizeNewNotificationNumber;
    private Counter synchronizeDelNotificationNumber;
    private Counter synchronizeUpdNotificationNumber;
    private Counter synchronizeSavedNotificationNumber;
    private Counter registrationNotificationNumber;
    private Counter unregistrationNotificationNumber;
    private Counter attributeChangeNotificationNumber;
    private Counter cachedConnectorNotificationNumber;
    private Counter otherNotificationNumber;
    private Counter sentRegistrationNotificationNumber;
    private Counter sentUnregistrationNotificationNumber;
    private Counter synchronizeNumber;
    private Counter refreshMBeanAttributeNumber;
    private Counter refreshMBeanNumber;
    private Counter refreshMBeanForcedNumber;

    /**
     * Read from the missing.type.synchro environment key. synchronizeCachedMBeanTypes checks it
     * for class names the server does not know.
     */
    private boolean synchronizeMissingType = false;
    
    public ServerCacheManager(Integer taskPoolSize,
                              Integer defaultRefreshInterval,
                              ObjectName[] queryFilterPatterns,
                              String objectMarshallerImpl,
                              ObjectName objectMarshallerLoader,
                              String persistenceToolkitFactory,
                              ObjectName persistenceToolkitLoader,
                              String connectionID) {
        this(taskPoolSize,
             queryFilterPatterns,
             objectMarshallerImpl,
             objectMarshallerLoader,
             persistenceToolkitFactory,
             persistenceToolkitLoader,
             connectionID);
        
    }

    /**
     * Stores the settings that preRegister and synchronize read later. init then sets up the pool,
     * the scheduler and the counters. connectionID must be non-null when the
     * pseudo.cached.taskpool.size property is set, because init takes its length.
     */
    public ServerCacheManager(
                    Integer taskPoolSize,
                    ObjectName[] queryFilterPatterns,
                    String objectMarshallerImpl,
                    ObjectName objectMarshallerLoader,
                    String persistenceToolkitFactory,
                    ObjectName persistenceToolkitLoader,
                    String connectionID) {
        this.queryFilterPatterns = queryFilterPatterns;
        this.connectionID = connectionID;
        this.objectMarshallerImpl = objectMarshallerImpl;
        this.objectMarshallerLoader = objectMarshallerLoader;
        this.persistenceToolkitFactory = persistenceToolkitFactory;
        this.persistenceToolkitLoader = persistenceToolkitLoader;
        
        init(taskPoolSize);
    }
    
    /**
     * Reads each setting from env. A value of the wrong type is logged at FINE and leaves the
     * field null, so one bad entry turns off that feature instead of failing construction. Absent
     * keys leave the defaults.
     */
    public ServerCacheManager(Map env) {
        Integer taskPoolSize = null;
        try{ 
            // Must be an ObjectName[]. A single ObjectName would fail the cast and leave every
            // MBean selected.
            queryFilterPatterns =
                    (ObjectName[]) env.get("com.sun.cacao.cached.filter.patterns");
        } catch(ClassCastException e) {
            logger.logp(Level.FINE, LOG_CLASS, "initConfiguration",
                "unable to get value for key {0}, value must be of type {1}", 
                new Object[]{"com.sun.cacao.cached.filter.patterns", 
                    ObjectName[].class.getName()});
        }

        try{
            Object value = env.get("com.sun.cacao.cached.taskpool.size");
            // Accepts any object whose toString parses as an int, such as the String "5" or an
            // Integer 5. Text such as "five" leaves the pool at its default of 3 threads.
            if (null != value)
                taskPoolSize = new Integer(value.toString());
        } catch (NumberFormatException e) {
            logger.logp(Level.FINE, LOG_CLASS, "initConfiguration",
                "unable to get value for key {0}, value must be parseable Integer", 
                new Object[]{"com.sun.cacao.cached.taskpool.size"});
        }        
        
        try{
            objectMarshallerImpl =
                (String)env.get("com.sun.cacao.cached.marshaller.implementation");
        } catch(ClassCastException e) {
           logger.logp(Level.FINE, LOG_CLASS, "initConfiguration",
               "unable to get value for key {0}, value must be of type {1}", 
               new Object[]{"com.sun.cacao.cached.marshaller.implementation", String.class.getName()});
        }
        
        try{
            objectMarshallerLoader =
                (ObjectName)env.get("com.sun.cacao.cached.marshaller.classloader.objectname");
        } catch(ClassCastException e) {
            logger.logp(Level.FINE, LOG_CLASS, "initConfiguration",
                "unable to get value for key {0}, value must be of type {1}", 
                new Object[]{"com.sun.cacao.cached.marshaller.classloader.objectname", ObjectName.class.getName()});
        }
        
        try{
            persistenceToolkitFactory =
                (String)env.get("com.sun.cacao.cached.server.persistence.factory");
        } catch(ClassCastException e) {
            logger.logp(Level.FINE, LOG_CLASS, "initConfiguration",
                "unable to get value for key {0}, value must be of type {1}", 
                new Object[]{"com.sun.cacao.cached.server.persistence.factory", String.class.getName()});
        }
        
        try{
            persistenceToolkitLoader =
                (ObjectName)env.get("com.sun.cacao.cached.server.persistence.classloader.objectname");            
        } catch(ClassCastException e) {
            logger.logp(Level.FINE, LOG_CLASS, "initConfiguration",
                "unable to get value for key {0}, value must be of type {1}", 
                new Object[]{"com.sun.cacao.cached.server.persistence.classloader.objectname",
                    ObjectName.class.getName()});
        }
        
        try{
            connectionID =
                (String)env.get("com.sun.cacao.cached.connection.id");
        } catch(ClassCastException e) {
            logger.logp(Level.FINE, LOG_CLASS, "initConfiguration",
                "unable to get value for key {0}, value must be of type {1}",
                new Object[]{"com.sun.cacao.cached.connection.id", String.class.getName()});
        }
        
        // Each flag takes the value's toString: "true" in any letter case gives true and any other
        // text gives false.
        Object value = env.get("com.sun.cacao.cached.server.softreference");
        if (null != value)
            useSoftReference = new Boolean(value.toString()).booleanValue();
        
        Object cascadeValue = env.get("com.sun.cacao.cached.double.cascading.optim");
        if (null != cascadeValue)
            useCascadeOptim =
                new Boolean(cascadeValue.toString()).booleanValue();

        Object missingTypeValue = env.get("com.sun.cacao.cached.missing.type.synchro");
        if (null != missingTypeValue)
            synchronizeMissingType =
                new Boolean(missingTypeValue.toString()).booleanValue();

        init(taskPoolSize);
    }

    /**
     * Must run once per instance from a constructor. It replaces staticCache, creates the proxy
     * and policy maps, chooses a private or shared pool and timer, and creates the counters.
     */
    private void init(Integer taskPoolSize) {
        staticCache = this.cache;
        objectNameToServerCachedMBeanProxy =
            Collections.synchronizedMap(new HashMap());
        
        cachingPolicyFiles = new HashSet();
        classNameToBaseCachingPolicies = new HashMap();
        
        String id = "";
        String pseudoTaskPoolSize =
            System.getProperty("pseudo.cached.taskpool.size");
        // Shared mode: every manager in the JVM uses one task pool and one timer, so the counter
        // names get a per-connection prefix to tell them apart.
        if (null != pseudoTaskPoolSize) {
            // Keeps at most the last 20 characters. A 25-character ID loses its first 5, and a
            // 12-character ID is used whole.
            if (connectionID.length() > 20)
                id = connectionID.substring(connectionID.length() - 20,
                                            connectionID.length());
            else
                id = connectionID;

            // The class lock makes concurrent constructors create the shared pool and timer only
            // once.
            synchronized (ServerCacheManager.class) {
                int size = Integer.parseInt(pseudoTaskPoolSize);
                if (null == globalTaskPool)
                    globalTaskPool = new TaskPool(size, "cache-refresh-shared");
                // The shared pool only grows here. If a later manager asks for 8 threads, a
                // 4-thread pool becomes 8; if it asks for 2, the pool stays at 4.
                if (size > globalTaskPool.getPoolSize())
                    globalTaskPool.setPoolSize(size);
                this.taskPool = globalTaskPool;

                if (null == globalScheduler)
                    globalScheduler = createNamedTimer("cache-scheduler");
                this.scheduler = globalScheduler;
            }

            id = id + ".";
        } else {
            // Private mode: a 3-thread pool, resized when the caller gave taskPoolSize.
            scheduler = createNamedTimer("cache-scheduler");
            taskPool = new TaskPool(3, "cache-refresh");
            if (taskPoolSize != null) {
                taskPool.setPoolSize(taskPoolSize.intValue());
            }
        }
        
        // Counter names are id + "cached.server." + a suffix. In private mode id is empty, so
        // every instance asks for the same names.
        Statistics stats = Statistics.getInstance();
        
        registrationNotificationNumber =
            stats.createCounter(id + "cached.server."
                                + "registrationNotification",
                                false);
        
        sentRegistrationNotificationNumber =
            stats.createCounter(id + "cached.server."
                                + "sentRegistrationNotification",
                                false);
        
        unregistrationNotificationNumber =
            stats.createCounter(id + "cached.server."
                                + "unregistrationNotification",
                                false);
        
        sentUnregistrationNotificationNumber =
            stats.createCounter(id + "cached.server."
                                + "sentUnregistrationNotification",
                                false);
        
        attributeChangeNotificationNumber =
            stats.createCounter(id + "cached.server."
                                + "attributeChangeNotification",
                                false);
        
        cachedConnectorNotificationNumber =
            stats.createCounter(id + "cached.server."
                                + "cachedConnectorNotification",
                                false);
        
        otherNotificationNumber =
            stats.createCounter(id + "cached.server."
                                + "otherNotification",
                                false);
        
        synchronizeNumber =
            stats.createCounter(id + "cached.server."
                                + "synchronize",
                                false);
        
        synchronizeNewNotificationNumber =
            stats.createCounter(id + "cached.server." + 
                                "synchronizeCreationNotification",
                                false);
        
        synchronizeDelNotificationNumber =
            stats.createCounter(id + "cached.server."
                                + "synchronizeDeletionNotification",
                                false);
        
        synchronizeUpdNotificationNumber =
            stats.createCounter(id + "cached.server."
                                + "synchronizeUpdateNotification",
                                false);
        
        synchronizeSavedNotificationNumber =
            stats.createCounter(id + "cached.server."
                                + "synchronizeSavedNotification",
                                false);

        refreshMBeanAttributeNumber =
            stats.createCounter(id + "cached.server." 
                                + "refreshMBeanAttributes",
                                false);

        refreshMBeanNumber =
            stats.createCounter(id + "cached.server."
                                + "refreshAllMBeanAttributes",
                                false);

        refreshMBeanForcedNumber =
            stats.createCounter(id + "cached.server."
                                + "refreshAllMBeanAttributesForced",
                                false);
    }

    public void setLoopbackServer(){
        isLoopbackServer = true;
    }

    /**
     * Returns null before any manager has been constructed.
     */
    public static MBeanServer getCachedMBeanServer() {
        return staticCache;
    }

    /**
     * Returns null before the manager's preRegister or after its postDeregister.
     */
    public static MBeanServer getCachedMBeanServer(
                                        ObjectName serverCacheManagerON) {
        return (MBeanServer)staticONCache.get(serverCacheManagerON);
    }

    public MBeanServer getLoopbackMBeanServer() {
        if (!isLoopbackServer)
            throw new UnsupportedOperationException(
                                                    "supported only for loopback cache");
        return cache;
    }

    // ServerCacheManager INTERFACE
    
    public CachedMBean getCachedMBean(ObjectName objectName) 
        throws InstanceNotFoundException {          
        // An unknown name, including one that no filter pattern selects, fails with
        // InstanceNotFoundException instead of returning null. The result comes from the proxy's
        // toCachedMBean.
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)
            objectNameToServerCachedMBeanProxy.get(objectName);
        
        if(null == proxy) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        return proxy.toCachedMBean();
    }

    protected ServerCachedMBeanProxy getCachedMBeanProxy(ObjectName objectName)
        throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)
            objectNameToServerCachedMBeanProxy.get(objectName);

        if (null == proxy)
            throw new InstanceNotFoundException(objectName.toString());

        return proxy;
    }
        
    /**
     * Example: the client sends [A,B,C] with hashes [hA,x,y], and the server knows A with hash hA
     * and B with another hash. A is current; B is obsolete and gets a type-changed notification
     * carrying the server's type. C gets a type-removed notification only when
     * synchronizeMissingType is set. The reply lists B, plus C in that case. The two arrays must
     * match in length when both are given.
     */
    public String[] synchronizeCachedMBeanTypes(String[] classNames,
                                                int[] typeHashCodes) {
        if ((classNames != null) && (typeHashCodes != null) &&
            classNames.length != typeHashCodes.length) {
            throw new IllegalArgumentException(
                "classNames length != hashCodes length: " +
                classNames.length + " != " + typeHashCodes.length);
        }

        Map serverTypes;
        // The copy lets the retainAll below drop entries without touching the shared map, and
        // keeps the lock for the copy only.
        synchronized(classNameToCachedMBeanType) {
            serverTypes = new HashMap(classNameToCachedMBeanType);
        }

        Set unknownClassNames = new HashSet();
        Set obsoleteClassNames;
        Collection obsoleteTypes;
        if (classNames != null) {
            int typeCount = classNames.length;

            obsoleteClassNames = new HashSet(typeCount);
            
            for(int i=0; i < typeCount; i++) {
                String classname = classNames[i];
                
                CachedMBeanType serverType =
                    (CachedMBeanType)serverTypes.get(classname);

                if (null == serverType) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.logp(Level.FINER, LOG_CLASS,
                            "synchronizeCachedMBeanTypes",
                            "no CachedMBeanType found for class \"" 
                            + classname + "\"");
                    }

                    // Unknown names are reported back only when the missing.type.synchro flag was
                    // set in the environment; otherwise the client keeps them.
                    if (synchronizeMissingType)
                        unknownClassNames.add(classname);
                } else if (typeHashCodes == null || 
                           typeHashCodes[i] != serverType.hashCode()) {
                    obsoleteClassNames.add(classname);
                }
            }

            // remove the types which still valid
            serverTypes.keySet().retainAll(obsoleteClassNames);
            obsoleteTypes = serverTypes.values();
        } else {
            // no types supplied from the client,
            // assume all are obsolete
            obsoleteClassNames = serverTypes.keySet();
            obsoleteTypes = serverTypes.values();
        }
            
        for(Iterator i=unknownClassNames.iterator(); i.hasNext();) {
            // notify the client that the type is unknown
            String className = (String)i.next();
            sendCachedMBeanTypeRemovedNotification(className);
        }

        for(Iterator i=obsoleteTypes.iterator(); i.hasNext();) {
            CachedMBeanType cachedMBeanType = (CachedMBeanType)i.next();
            sendCachedMBeanTypeChangeNotification(cachedMBeanType);
        }

        // The reply lists the obsolete names and, when they were reported, the unknown ones.
        obsoleteClassNames.addAll(unknownClassNames);

        return (String[])obsoleteClassNames.toArray(
            new String[obsoleteClassNames.size()]);
    }

    /**
     * The user data is the type as CompositeData when a marshaller exists, otherwise the
     * CachedMBeanType itself. The sequence number is taken under cachedMBeanInstanceLock, like the
     * other notifications this manager builds.
     */
    private void
    sendCachedMBeanTypeChangeNotification(CachedMBeanType cachedMBeanType) {
        Notification n =
            new Notification("cached.mbean.type.changed",
                             this, 0, System.currentTimeMillis(),
                             "CachedMBeanType changed for " +
                             cachedMBeanType.getClassName());

        if(logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, LOG_CLASS,
                        "sendCachedMBeanTypeChangeNotification",
                        "notify CachedMBeanType changed for class \"" +
                        cachedMBeanType.getClassName() + "\"");
        }

        n.setUserData(objectMarshaller != null
                      ? (Object)
                      cachedMBeanType.toCompositeData(null, objectMarshaller)
                      : cachedMBeanType);

        synchronized(cachedMBeanInstanceLock) {
            n.setSequenceNumber(seqNumber++);
            sendNotification(n);
        }
    }

    /**
     * The server has no type for this class, so the user data carries only the class name.
     */
    private void
    sendCachedMBeanTypeRemovedNotification(String className) {
        Notification n =
            new Notification("cached.mbean.type.removed",
                             this, 0, System.currentTimeMillis(),
                             "CachedMBeanType removed for " + className);

        if(logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, LOG_CLASS,
                        "sendCachedMBeanTypeChangeNotification",
                        "notify CachedMBeanType removed for class \"" +
                        className + "\"");
        }

        n.setUserData(className);

        synchronized(cachedMBeanInstanceLock) {
            n.setSequenceNumber(seqNumber++);
            sendNotification(n);
        }
    }
    
    ObjectMarshaller getObjectMarshaller() {
        return objectMarshaller;
    }
  
    /**
     * Equivalent to syncWithTimestamps with no timestamps. Every initialized, non-volatile
     * attribute of the MBeans the client already holds is compared against Long.MIN_VALUE and
     * resent.
     */
    public ObjectInstance[] synchronize(ObjectName[] clientCachedMBeans)
        throws IOException {
        return syncWithTimestamps(clientCachedMBeans, null);
    }
    
    public ObjectInstance[] syncWithTimestamps(ObjectName[] clientCachedMBeans,
                                               long[] timeStamps)
        throws IOException {
        return syncWithTimestamps(clientCachedMBeans, timeStamps, true);
    }

    /**
     * Brings one client cache in line with this server and returns the ObjectInstances it should
     * hold. Clients get unregistration notifications for names they hold that are gone,
     * registration notifications for cached names they lack, and attribute-change notifications
     * for shared MBeans whose values are newer than the client's timestamp. Timestamps, when
     * given, match clientCachedMBeans index by index.
     */
    public ObjectInstance[]
    syncWithTimestamps(ObjectName[] clientCachedMBeans,
                       long[] timeStamps,
                       boolean sendNonPersitentValues) {
        if (isLoopbackServer)
            throw new UnsupportedOperationException(
                                    "invoke is not supported in loopback cache");
        Map onToTimestampMap = new HashMap();
        // A timestamp of -1 stays out of the map, so that MBean is compared against Long.MIN_VALUE
        // and all its initialized attributes are resent.
        if (timeStamps != null){
            if (clientCachedMBeans.length != timeStamps.length){
                throw new IllegalArgumentException(
                          "Timestamp array has different length to ObjectName array");
            }
            for (int i=0; i<clientCachedMBeans.length; i++){
                if (timeStamps[i] != -1L){
                    onToTimestampMap.put(clientCachedMBeans[i],
                                         new Long(timeStamps[i]));
                }
            }
        }
        
        ObjectInstance[] instances;
        // Holding the lock for the whole pass keeps addMBean and removeMBean from interleaving
        // their own notifications and sequence numbers with this one.
        synchronized(cachedMBeanInstanceLock) {            
            Set addedMBeans = new HashSet();
            Set removedMBeans = new HashSet();
            Set commonMBeans = new HashSet();
            
            synchronizeNumber.incrementValue();

            // save the MBeans present on the client
            // in removeMBeans
            if (null != clientCachedMBeans) {
                for(int i=0; i < clientCachedMBeans.length; i++){
                    removedMBeans.add(clientCachedMBeans[i]);
                    // A name sent with timestamp -9223372036854775807L stays out of commonMBeans.
                    // If it is still cached, it ends up in addedMBeans and gets a fresh
                    // registration notification instead of attribute updates. If it is gone, it is
                    // unregistered like any other name.
                    if (timeStamps == null
                        || timeStamps[i] != -9223372036854775807L){
                        commonMBeans.add(clientCachedMBeans[i]);
                    }
                }
            }

            // add all cached MBeans to the addedMBeans
            if (null != queryFilterPatterns) {
                for(int i=0; i < queryFilterPatterns.length; i++)
                    addedMBeans.addAll(
                        cache.queryNames(queryFilterPatterns[i], null));
            } else {
                // The same filter rule as postRegister decides which names the client should hold.
                addedMBeans.addAll(cache.queryNames(null, null));
            }

            // addedMBeans contains the list of new MBeans
            removedMBeans.removeAll(addedMBeans);
            
            // common MBeans are MBeans present on cache and client
            // they will be needed later
            commonMBeans.retainAll(addedMBeans);
            
            // remove the common MBeans from added MBeans list
            // addedMBeans will be left with only new MBeans
            addedMBeans.removeAll(commonMBeans);

            
            // unregister deleted MBeans
            for(Iterator i=removedMBeans.iterator(); i.hasNext(); ) {
                ObjectName name = (ObjectName)i.next();
                if (logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINER, LOG_CLASS, "synchronize", 
                        "unregistering deleted MBean \"" + name.toString() + "\"");
                }
                sendMBeanUnregistrationNotification(name);
                synchronizeDelNotificationNumber.incrementValue();
            }
            
            // register new MBeans
            logger.logp(Level.FINE, LOG_CLASS, "synchronize", 
                "registering " + addedMBeans.size() + " new  MBeans");
            // Each class's CachedMBeanType is attached only to the first new MBean of that class
            // in this pass. A batch of MBeans that share a class carries the type once.
            Set sentType = new HashSet();
            int registerNotifCount = 0; 
            for(Iterator i=addedMBeans.iterator(); i.hasNext(); ) {
                ObjectName name = (ObjectName)i.next();
                String className;
                ServerCachedMBeanProxy cachedMBean;
                // A name that left the cache or the proxy map since the query is skipped without a
                // notification.
                try{
                    className = cache.getObjectInstance(name).getClassName();
                    cachedMBean = getCachedMBeanProxy(name);
                } catch(Exception ex){
                    logger.logp(Level.FINE, LOG_CLASS, "synchronize",
                        "unable to retrieve cached MBean for MBean \"" +
                        name.toString() + "\"", ex);
                    continue;
                }
                CachedMBeanType cachedMBeanType = null;
                if (!sentType.contains(className)){
                    cachedMBeanType =
                        (CachedMBeanType)classNameToCachedMBeanType.get(className);
                    sentType.add(className);
                }

                if (logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINER, LOG_CLASS, "synchronize", 
                        "registering new MBean \"" 
                        + name.toString() + "\"");
                }
                registerNotifCount++;
                // The proxy's update lock keeps its attributes from changing while toCachedMBean
                // takes the snapshot and the notification is sent.
                Object lock = cachedMBean.getCacheUpdateLock();
                synchronized(lock){
                    sendMBeanRegistrationNotification(cachedMBean.toCachedMBean(), cachedMBeanType);
                }
                synchronizeNewNotificationNumber.incrementValue();
            }
            logger.logp(Level.FINE, LOG_CLASS, "synchronize", 
                "sent register notifications : " + registerNotifCount);

            // send notification for uptodate attributes
            logger.logp(Level.FINE, LOG_CLASS, "synchronize", 
                "checking timestamps on " + commonMBeans.size() + " common  MBeans");
            int countNotifSent =0;
            for(Iterator i=commonMBeans.iterator(); i.hasNext(); ) {
                ObjectName name = (ObjectName)i.next();
                ServerCachedMBeanProxy proxy = null;
                try{
                    proxy = (ServerCachedMBeanProxy)objectNameToServerCachedMBeanProxy.get(name);
                } catch (Exception ex) {
                    logger.logp(Level.FINE, LOG_CLASS, "synchronize",
                        "unable to retrieve cached MBean for MBean \"" +
                        serverCacheManagerON.toString() + "\"", ex);
                    continue;
                }
                // With no client timestamp, the comparison uses Long.MIN_VALUE, so any attribute
                // with a refresh date counts as newer.
                Long lastClientAttributeUpdateLong = (Long)onToTimestampMap.get(name);
                long lastAttrUpdate = Long.MIN_VALUE;
                if (lastClientAttributeUpdateLong != null){
                    lastAttrUpdate = lastClientAttributeUpdateLong.longValue();
                }
                Map cachingPolicies = proxy.getAttributeCachingPolicies();
                for(Iterator j=proxy.getCachedAttributeNames().iterator(); j.hasNext(); ){
                    String attrName = (String)j.next();
                    // The order of these tests matters. An up-to-date attribute is skipped, and a
                    // volatile one is always skipped. When sendNonPersitentValues is set, an
                    // attribute whose policy does not persist on the client is resent even if up
                    // to date. Any decision to send is then cancelled for an attribute not yet
                    // initialized, such as one reloaded lazily from persistence.
                    boolean sendNotif = true;
                    Date refreshDate = proxy.getLastRefresh(attrName);
                    if (refreshDate != null){
                        long refreshTime = refreshDate.getTime();
                        // The equal case counts as up to date, so an attribute refreshed at the
                        // same millisecond as the client's timestamp is not resent.
                        if (refreshTime <= lastAttrUpdate){
                            // date are equal, we use <= to avoid
                            // road case when cache has been updated
                            // at the same millisecond as the last 
                            // client refresh
                            sendNotif = false;

                        }
                    }
                    AttributeCachingPolicy attrPolicy = 
                        (AttributeCachingPolicy)cachingPolicies.get(attrName);
                    if (attrPolicy != null && attrPolicy.isVolatile()){
                        sendNotif = false;
                    } else if (sendNonPersitentValues
                                && attrPolicy != null
                                && !attrPolicy.persistOnClient()){
                        sendNotif  = true;
                    }
                    
                    CachedAttribute cachedAttr = null;
                    if (sendNotif){
                        cachedAttr = proxy.getCachedAttribute(attrName);
                        if (!cachedAttr.isInitialized()){
                            sendNotif = false;
                        }
                    }

                    if (sendNotif){
                        if (logger.isLoggable(Level.FINEST)){
                            logger.logp(Level.FINEST, LOG_CLASS, "synchronize",
                                "notify update for attribute \"" + attrName +
                                "\" for MBean \"" + name.toString() + "\"" +
                                refreshDate + ">" + new Date(lastAttrUpdate));
                        }
                        countNotifSent++;
                        // The source is the MBean's own name and the old value is null. The new
                        // value is the whole CachedAttribute, refresh date included. Incrementing
                        // seqNumber here is guarded because the lock is held.
                        sendNotification(new AttributeChangeNotification(
                            name,
                            seqNumber++,
                            new Date().getTime(),
                            "Attribute \""+attrName+"\" changed",
                            attrName,
                            cachedAttr.getType(),
                            null,
                            cachedAttr
                            ));
                        synchronizeUpdNotificationNumber.incrementValue();
                    } else {
                        if (logger.isLoggable(Level.FINEST)){
                            logger.logp(Level.FINEST, LOG_CLASS, "synchronize",
                                "skipped uptodate attribute \"" + attrName +
                                "\" for MBean \"" + name.toString() + "\"");
                        }
                        synchronizeSavedNotificationNumber.incrementValue();
                    }
                }
            }
            logger.logp(Level.FINE, LOG_CLASS, "synchronize", 
                "sent attribute notifications : " + countNotifSent);

            // prepare a snapshot of the new cached MBeans
            Set cachedMBeans = new HashSet();
            if (null != queryFilterPatterns) {
                for(int idx=0; idx < queryFilterPatterns.length; idx++) {
                    cachedMBeans.addAll(
                                        cache.queryMBeans(queryFilterPatterns[idx], null));
                }
            } else
                cachedMBeans.addAll(cache.queryMBeans(null, null));
            
            // The cache server's own delegate is included when the patterns match it.
            instances = (ObjectInstance[])(cachedMBeans.toArray(new ObjectInstance[0]));
        }
        return instances;
    }

    public void activateTaskPool() {
        taskPool.activate();
    }

    public ObjectName[] getFilterPatterns() {
        return queryFilterPatterns;
    }
    
    /**
     * A failed registration is undone through postDeregister. Otherwise preRegister must already
     * have set mbeanServer, serverCacheManagerON and, when configured, persistenceToolkit.
     */
    public void postRegister(Boolean registrationDone) {
        if (!registrationDone.booleanValue()) {
            postDeregister();
        } else {
            Map preloadCachedMBeans = null;
            // Persisted attributes keyed by ObjectName, then by attribute name. It stays null when
            // persistence is off.
            if (persistenceToolkit != null)
                preloadCachedMBeans = loadCachedMBeans();
            Set orphelins = new HashSet();
            // The delegate listener is added and the snapshot taken under the same lock that
            // addMBean takes. A registration notification that arrives meanwhile waits, then finds
            // the MBean already cached and skips it.
            synchronized(cachedMBeanInstanceLock) {
                try {
                    mbeanServer.addNotificationListener(
                        new ObjectName("JMImplementation:type=MBeanServerDelegate"),
                        this, null, null);
                } catch (Exception exception) {
                    logger.logp(Level.FINE, LOG_CLASS, "preRegister",
                        "caught an exception while trying to register for MBeanServer notifications", exception);
                    // Without the delegate subscription the cache could not follow the server, so
                    // the failure aborts postRegister instead of leaving a cache that never
                    // updates.
                    throw new RuntimeException(exception);
                }

                // prepare a snapshot of the current MBeans
                Set mbeans = new HashSet();
                if (null != queryFilterPatterns) {
                    for(int i=0; i < queryFilterPatterns.length; i++)
                        mbeans.addAll(
                                mbeanServer.queryMBeans(queryFilterPatterns[i], null));
                } else
                    mbeans.addAll(mbeanServer.queryMBeans(null, null));

                // Every persisted name starts as an orphan and is cleared when it matches a live
                // MBean. What remains belongs to MBeans that no longer exist in the server.
                if (preloadCachedMBeans != null)
                    orphelins.addAll(preloadCachedMBeans.keySet());

                // add the snapshot from MBeans in the cache
                for (Iterator i=mbeans.iterator(); i.hasNext(); ) {
                    ObjectInstance oi = (ObjectInstance)i.next();
                    if (serverCacheManagerON.equals(oi.getObjectName()))
                        continue;
                    Map cmb = null;
                    if (preloadCachedMBeans != null){
                        cmb = (Map)preloadCachedMBeans.get(oi.getObjectName());
                        orphelins.remove(oi.getObjectName());
                    }
                    // An empty map, not null, is passed for MBeans with no persisted data. Startup
                    // therefore never sends registration notifications, and clients learn of these
                    // MBeans through synchronize.
                    if (cmb == null)
                        cmb = new HashMap();
                    try{
                        addMBean(oi, cmb);
                    } catch(Exception e){
                        if (logger.isLoggable(Level.FINE))
                            logger.log(Level.FINE, "MBean " + oi +
                                                   " could not be added to cache", e);
                    }
                }
            }
            
            // Orphans are handled after the lock is released. Each persisted attribute is queued
            // for deletion on the persistence writer timer.
            for(Iterator i=orphelins.iterator(); i.hasNext(); ){
                ObjectName on = (ObjectName)i.next();
                Map cmb = (Map)preloadCachedMBeans.get(on);
                if (cmb != null){
                    logger.log(Level.FINE,
                        "Database contains an orphaned mbean {0}, cleaning.", on);
                    for(Iterator j=cmb.entrySet().iterator(); j.hasNext();){
                        Map.Entry e = (Map.Entry)j.next();
                        removeCachedAttribute(on, (CachedAttribute)e.getValue());
                    }
                }
            }
        }
    }

    /**
     * Resolves the marshaller and toolkit classes through the named class-loader MBean when one is
     * given, or through Class.forName otherwise. The marshaller class needs a public constructor
     * that takes an MBeanServer, and the toolkit class needs a static no-argument getInstance. Any
     * failure propagates and aborts the registration.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name)
        throws Exception{ 
        mbeanServer = server;
        serverCacheManagerON = name;
        
        // Published before the cache has content, so getCachedMBeanServer(name) works as soon as
        // the manager has a name.
        staticONCache.put(serverCacheManagerON, cache);
        if (this.objectMarshallerImpl != null) {
            Class objectMarshallerClass = null;
            if (objectMarshallerLoader != null) {
                ClassLoader loader =
                        server.getClassLoader(objectMarshallerLoader);
                objectMarshallerClass =
                        Class.forName(objectMarshallerImpl, true, loader);
            } else{
                objectMarshallerClass = Class.forName(objectMarshallerImpl);
            }
            Constructor marshallerCtor =
                    objectMarshallerClass.getConstructor(MBeanServer.class);
            objectMarshaller = (ObjectMarshaller)marshallerCtor.newInstance(mbeanServer);
        }

        if (persistenceToolkitFactory != null){
            Class persistenceToolkitClass = null;
            if (persistenceToolkitLoader != null){
                ClassLoader loader = 
                        server.getClassLoader(persistenceToolkitLoader);
                persistenceToolkitClass = 
                        Class.forName(persistenceToolkitFactory, true, loader);
            }else{
                persistenceToolkitClass =
                        Class.forName(persistenceToolkitFactory);
            }
            Method persistenceMethod =
                    persistenceToolkitClass.getMethod("getInstance", null);
            persistenceToolkit =
                    (CachePersistenceToolkit)
                            persistenceMethod.invoke(null, null);
        }
        return serverCacheManagerON;
    }
    
    public void preDeregister() throws Exception {
    }
    
    /**
     * Also called from postRegister when registration did not complete.
     */
    public void postDeregister() {
        try {
            // A failure here is only logged, so the rest of the teardown still runs.
            mbeanServer.removeNotificationListener(
                new ObjectName("JMImplementation:type=MBeanServerDelegate"),
                this);
        } catch (Exception ex) {
            logger.logp(Level.INFO, LOG_CLASS, "postDeregister", 
                "caught an exception while removing notification listener", ex);
        }

        // Every remaining cached MBean goes through removeMBean, so clients receive an
        // unregistration notification for each.
        Set mbeans = new HashSet();
        if (null != queryFilterPatterns) {
            for(int i=0; i < queryFilterPatterns.length; i++)
                mbeans.addAll(
                    cache.queryNames(queryFilterPatterns[i], null));
        } else
            mbeans.addAll(cache.queryNames(null, null));
        // the cache's own delegate is no cached MBean and cannot be unregistered
        mbeans.remove(MBeanServerDelegate.DELEGATE_NAME);

        for(Iterator i=mbeans.iterator(); i.hasNext(); ) {
            removeMBean((ObjectName)i.next());
        }

        // A shared pool only drops this connection's tasks, and a shared timer keeps running,
        // because other managers still use them.
        if (taskPool == globalTaskPool)
            taskPool.clearTasks(connectionID);
        else
            taskPool.terminate();

        if (scheduler != globalScheduler)
            scheduler.cancel();

        cachingPolicyFiles.clear();
        cachingPolicyFiles = null;
        
        classNameToCachedMBeanType.clear();
        classNameToBaseCachingPolicies.clear();
        classNameToBaseCachingPolicies = null;

        // After this, getCachedMBeanServer(name) returns null for this manager.
        staticONCache.remove(serverCacheManagerON);
    }
        
    /**
     * These three pool accessors act on the shared pool when shared mode is on, which affects
     * every manager that uses it.
     */
    public int getWaitingQueueSize() {
        return taskPool.getWaitingQueueSize();
    }
    
    public int getTaskPoolSize() {
        return taskPool.getPoolSize();
    }

    public void setTaskPoolSize(int size) {
        taskPool.setPoolSize(size);
    }
  
    /**
     * For an MBean reached directly, its own refreshCachedAttributes operation is invoked first,
     * and any failure, including a missing operation, is ignored. The proxy then refreshes and
     * returns the named attributes. Cascaded MBeans skip the direct invoke.
     */
    public CachedAttribute[] refreshCachedAttributes(ObjectName objectName,
                                                     String[] attributes)
        throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)
            objectNameToServerCachedMBeanProxy.get(objectName);
        
        if(null == proxy) {
            throw new InstanceNotFoundException(objectName.toString());
        }

        refreshMBeanAttributeNumber.incrementValue();
        if (!proxy.isCascadedCachedMBean()) {
            // is it really useful ? and do we really want to change the date
            // when the refresh is only locally simulated?
            try {
                mbeanServer.invoke(objectName, "refreshCachedAttributes",
                                   new Object[] {attributes},
                                   new String[] {String[].class.getName()});
            } catch (Throwable t) {
                // ignore exception, server side cache is responsible for 
                // determining if attributes can be refreshed
            }
        }

        return proxy.refreshCachedAttributes(attributes);
    }

    /**
     * Same two steps as refreshCachedAttributes, applied to every cached attribute.
     */
    public CachedAttribute[] refreshAllCachedAttributes(ObjectName objectName)
        throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)
            objectNameToServerCachedMBeanProxy.get(objectName);

        if(null == proxy) {
            throw new InstanceNotFoundException(objectName.toString());
        }

        refreshMBeanNumber.incrementValue();
        if (!proxy.isCascadedCachedMBean()) {
            // is it really useful ? and do we really want to change the date
            // when the refresh is only locally simulated?
            try {
                mbeanServer.invoke(objectName, "refreshAllCachedAttributes",
                                   new Object[0],
                                   new String[0]);
            } catch (Throwable t) {
                // ignore exception, server side cache is responsible for 
                // determining if attributes can be refreshed
            }
        }
        
        return proxy.refreshAllCachedAttributes();
    }  

    /**
     * Same two steps again, calling the forced operation on both the MBean and the proxy.
     */
    public CachedAttribute[]
    refreshAllCachedAttributesForced(ObjectName objectName)
        throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)
        objectNameToServerCachedMBeanProxy.get(objectName);

        if(null == proxy) {
            throw new InstanceNotFoundException(objectName.toString());
        }

        refreshMBeanForcedNumber.incrementValue();
        if (!proxy.isCascadedCachedMBean()) {
            // is it really useful? and do we really want to change the date
            // when the refresh is only locally simulated?
            try {
                mbeanServer.invoke(objectName,
                                   "refreshAllCachedAttributesForced",
                                   new Object[0],
                                   new String[0]);
            } catch (Throwable t) {
                // ignore exception, server side cache is responsible for 
                // determining if attributes can be refreshed
            }
        }

        return proxy.refreshAllCachedAttributesForced();
    }  

    /**
     * Unknown names fail with InstanceNotFoundException. The date is whatever the proxy recorded
     * for that attribute.
     */
    public Date getRefreshTimeStamp(ObjectName objectName, 
                                    String attribute) 
        throws InstanceNotFoundException {

        return getCachedMBeanProxy(objectName).getLastRefresh(attribute);
    }

    /**
     * Returns the current time of this JVM's clock.
     */
    public Date getServerTime() {
        return new Date();
    }

    // CACHE INTERFACE
    
    public CachedAttribute[] getCachedAttributes(ObjectName objectName, 
                                                 String[] attrNames)
        throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)
            objectNameToServerCachedMBeanProxy.get(objectName);

        if(null == proxy) {
            throw new InstanceNotFoundException(objectName.toString());
        }
       
        Set allCachedAttrNameSet = proxy.getCachedAttributeNames();
        Set cachedAttrNameSet = new LinkedHashSet();

        for(int i = 0; i < attrNames.length; i++) {
            if(allCachedAttrNameSet.contains(attrNames[i])) {
                cachedAttrNameSet.add(attrNames[i]);
            }           
        }

        // The proxy's getAttributes return value is unused. The entries are read afterwards
        // through getCachedAttribute.
        proxy.getAttributes((String[])cachedAttrNameSet
                            .toArray(new String[0]));
        
        List cachedAttrSet = new ArrayList(cachedAttrNameSet.size());
        
        for(Iterator i = cachedAttrNameSet.iterator(); i.hasNext(); ) {
            String attrName = (String)i.next();            
            CachedAttribute ca = proxy.getCachedAttribute(attrName);
            // A missing entry is logged at FINEST and left out, so the result can be shorter than
            // the filtered name list.
            if (ca != null)
                cachedAttrSet.add(ca);
            else
                logger.log(Level.FINEST,
                    "Unable to get cached attribute {0} for {1}",
                        new Object[]{objectName, attrName});
        }

        return (CachedAttribute[])cachedAttrSet.
               toArray(new CachedAttribute[cachedAttrSet.size()]);
    }
    
    /**
     * Only cached names are written to the proxy. The result holds one entry per distinct
     * CachedAttribute, in no set order. The entry of a write the MBean refused is a copy that
     * carries the MBean's exception; the cache itself keeps what the caching policy decides.
     */
    public CachedAttribute[] setCachedAttributes(ObjectName name,
                                                 CachedAttribute[] attributes)
        throws InstanceNotFoundException, ReflectionException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)
            objectNameToServerCachedMBeanProxy.get(name);
                
        if (proxy == null)
            throw new InstanceNotFoundException(name.toString());

        Set allCachedAttrNameSet = proxy.getCachedAttributeNames();
        Set cachedAttrSet = new HashSet();
        Map refused = new HashMap();

        // Failures are stored by attribute name. A later failure for the same name replaces an
        // earlier one.
        for(int i = 0; i < attributes.length; i++) {
            if (allCachedAttrNameSet.contains(attributes[i].getName())) {
                try {
                    proxy.setAttribute(new Attribute(attributes[i].getName(),
                                                     attributes[i].getValue()));
                } catch (Exception e) {
                    refused.put(attributes[i].getName(), e);
                }
            }
        }
        
        for(int i = 0; i < attributes.length; i++) {
            CachedAttribute ca = proxy.getCachedAttribute(attributes[i].getName());
            if (refused.containsKey(attributes[i].getName())) {
                ca = new CachedAttribute(ca);
                ca.setException((Exception) refused.get(attributes[i].getName()));
            }
            cachedAttrSet.add(ca);
        }     
        return (CachedAttribute[])cachedAttrSet.
            toArray(new CachedAttribute[0]);
    }
    
    /**
     * Attribute access and invoke go to the cache server, so the proxies answer them, not the real
     * MBeans directly.
     */
    public Object getAttribute(ObjectName name, String attribute) 
        throws MBeanException, AttributeNotFoundException, 
        InstanceNotFoundException, ReflectionException, IOException {
        return cache.getAttribute(name, attribute);
    }
    
    public AttributeList getAttributes(ObjectName name, String[] attributes) 
        throws InstanceNotFoundException, ReflectionException, IOException {
        return cache.getAttributes(name, attributes);
    }    
    
    public void setAttribute(ObjectName name, 
                             String attributeName,
                             Object attributeValue)
        throws InstanceNotFoundException, AttributeNotFoundException,
        InvalidAttributeValueException, MBeanException,
        ReflectionException, IOException {
        cache.setAttribute(name, new Attribute(attributeName, attributeValue));
    }
        
    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException, IOException {
        return cache.setAttributes(name, attributes);
    }
    
    public Object invoke(ObjectName name, String operationName, 
                         Object[] params,
                         String[] signature) 
        throws InstanceNotFoundException, MBeanException,
        ReflectionException, IOException {
        return cache.invoke(name, operationName, params, signature);
    }
    
    /**
     * Applies the policies on the proxy. Then, for an MBean reached directly that declares
     * attributeCachingPoliciesChanged, it passes the full new map to the MBean. Notification
     * failures are logged; only an unknown name is reported to the caller.
     */
    public void setAttributeCachingPolicies(ObjectName objectName,
                                            Map newPolicies)
        throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)
            objectNameToServerCachedMBeanProxy.get(objectName);
        
        if(proxy != null) {
            proxy.setAttributeCachingPolicies(newPolicies);
            if (!proxy.isCascadedCachedMBean()) {
                try {
                    if (isInterestedInCachingPolicyChanges(objectName)) {
                        logger.logp(Level.FINEST,
                                    ServerCachedMBeanProxy.class.getName(),
                                    "setAttributeCachingPolicies",
                                    "Notifying cached MBean {0} of caching policy change",
                                    new Object[]{objectName});
                        getCacheCallbackProxy(objectName).
                            attributeCachingPoliciesChanged(
                                    serverCacheManagerON,
                                    new AttributeCachingPolicyMap(newPolicies));
                    }
                } catch (InstanceNotFoundException ie) {
                    // ignore
                } catch (Exception ex) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, LOG_CLASS,
                                "setAttributeCachingPolicies",
                                "Cached MBean " + objectName + " raised an exception while being notified of attribute caching policy changed",
                                ex);
                    }
                }
            }
        } else {
            throw new InstanceNotFoundException(objectName.toString());
        }
    }
        

    // handleNotification
    /**
     * This method handles the following notifications:
     * The following notifications are sent to the clients
     * <ul>
     * <li>MBeanServerNotification.REGISTRATION_NOTIFICATION</li>
     * <li>MBeanServerNotification.UNREGISTRATION_NOTIFICATION</li>
     * <li>AttributeChangeNotification.ATTRIBUTE_CHANGE</li>
     * <li>"com.sun.cacao.cached.notification.forwarded" (from cached connectors)</li>
     * </ul>
     */
    public void handleNotification(Notification notification,
                                   Object handback) {
        // Notifications this manager emitted itself are dropped.
        if (notification.getSource().equals(serverCacheManagerON))
            return;

        String type = notification.getType();

        if (notification instanceof MBeanServerNotification) {
            MBeanServerNotification serverNotification =
                (MBeanServerNotification)notification;
        
            // For delegate notifications, only names matched by a filter pattern are acted on;
            // with no patterns, every name is.
            ObjectName objectName = serverNotification.getMBeanName();

            // do not register ServerCacheManager MBean
            if(objectName.equals(serverCacheManagerON))
                return;		
        
            if (null != queryFilterPatterns) {
                boolean apply = false;
                for(int i=0; !apply && i < queryFilterPatterns.length; i++)
                    if (queryFilterPatterns[i].apply(objectName))
                        apply = true;
                if (!apply)
                    return;
            }


            if (type.equals(MBeanServerNotification.REGISTRATION_NOTIFICATION)) {
                registrationNotificationNumber.incrementValue();
                logger.logp(Level.FINE, LOG_CLASS, "handleNotification",
                     "Registration received for MBean \"{0}\"",
                     objectName.toString());
        
                // An MBean that was unregistered again before this lookup is skipped.
                ObjectInstance objectInstance = null;
                try {
                    objectInstance = mbeanServer.getObjectInstance(objectName);
                } catch (InstanceNotFoundException exception) {
                    logger.logp(Level.FINE, LOG_CLASS, "handleNotification",
                                "unable to get ObjectInstance for MBean {0}",
                                 objectName.toString());
                    return;
                }
        
                // Passing null marks the MBean as not reloaded from persistence, so addMBean
                // announces it to clients.
                addMBean(objectInstance, null);
            } else if(type.equals(MBeanServerNotification.UNREGISTRATION_NOTIFICATION)) {
                unregistrationNotificationNumber.incrementValue();
                logger.logp(Level.FINEST, LOG_CLASS, "handleNotification",
                     "UnRegistration received for MBean \"{0}\"",
                     objectName.toString());
        
                // Runs even when the name was never cached; removeMBean then returns without
                // sending anything.
                removeMBean(objectName);       
            }
        } else {
            // These notifications come from listeners that addMBean adds on cached MBeans. A
            // loopback manager adds none and ignores any that arrive.
            if (isLoopbackServer)
                return;

            if (type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE)) {
                attributeChangeNotificationNumber.incrementValue();
                // With a marshaller, a copy goes out whose new value is the CachedAttribute as
                // CompositeData and whose user data is encoded as a String. If encoding fails, the
                // user data becomes null. The incoming new value must be a CachedAttribute, and
                // the old value is always null.
                if (objectMarshaller != null) {
                    // the server cache don't keep the last value of an attribute
                    // instead send new value to the client.
                    AttributeChangeNotification attrNotif =
                        (AttributeChangeNotification)notification;
                    AttributeChangeNotification newAttrNotif =
                        new AttributeChangeNotification(attrNotif.getSource(),
                                                        attrNotif.getSequenceNumber(),
                                                        attrNotif.getTimeStamp(),
                                                        attrNotif.getMessage(),
                                                        attrNotif.getAttributeName(),
                                                        attrNotif.getAttributeType(),
                                                        null,
                                                    ((CachedAttribute)attrNotif.getNewValue()).toCompositeData(null, objectMarshaller));
                                                        
                        if (attrNotif.getUserData() != null) {
                            // users custom data
                            String sUserData = null;
                            try{
                                sUserData =
                                    objectMarshaller.encode(attrNotif.getUserData());
                            }catch(Exception ex){
                                logger.logp(Level.FINE, LOG_CLASS,
                                    "handleNotification",
                                    "unable to serialize userData: {0}",
                                    attrNotif.getUserData());
                                
                            }
                            newAttrNotif.setUserData(sUserData);
                        }
                        // send the notification to the client caches
                        sendNotification(newAttrNotif);
                } else{
                    sendNotification(notification);
                }
            } else if (type.equals("cached.mbean.info.changed")){
                // Passed on unchanged, whether or not a marshaller exists.
                sendNotification(notification);
            } else if (type.equals("com.sun.cacao.cached.notification.forwarded")){
                cachedConnectorNotificationNumber.incrementValue();
                // With a marshaller, the user data is encoded. If encoding fails, the notification
                // is dropped rather than sent raw.
                if (objectMarshaller != null) {
                    try{
                        Notification remarshalledNotification =
                            new Notification(notification.getType(),
                                             notification.getSource(),
                                             notification.getSequenceNumber(),
                                             notification.getTimeStamp(),
                                             notification.getMessage());
                        remarshalledNotification.setUserData(
                                objectMarshaller.encode(notification.getUserData()));
                        sendNotification(remarshalledNotification);
                    }catch(Exception ex){
                        logger.logp(Level.FINE, LOG_CLASS,
                                    "handleNotification",
                                    "unable to serialize userData: {0}",
                                    notification.getUserData());
                    }
                }else{
                    sendNotification(notification);
                }
            } else {
                // unknown notification, send it to clients
                otherNotificationNumber.incrementValue();
                // Any other type is forwarded unchanged.
                sendNotification(notification);
            }
        }
    }

    /**
     * Creates and registers a proxy for one MBean. depersistedAttributes holds values reloaded
     * from persistence, possibly an empty map, or null for an MBean seen only through a live
     * notification. Only null triggers the registration notification to clients.
     */
    private void addMBean(ObjectInstance objectInstance, Map depersistedAttributes) {
        try {
            synchronized(cachedMBeanInstanceLock) {
                // Lets postRegister and delegate notifications run in any order: the second caller
                // finds the MBean already cached and returns.
                if (cache.isRegistered(objectInstance.getObjectName())){
                    logger.logp(Level.FINE, LOG_CLASS,
                                          "addMBean", "MBean \"{0}\" is already " +
                                                 "registered in cache, skip",
                                          (Object)objectInstance.getObjectName());
                    return;
                }

                // get the MBean Classloader
                ClassLoader classLoader = null;
                String className = objectInstance.getClassName();
                ObjectName objectName = objectInstance.getObjectName();

                // The MBean's own class loader is used both for its class and for its policy
                // files.
                try {
                    classLoader = mbeanServer.getClassLoaderFor(objectName);
                } catch (InstanceNotFoundException ex) {
                    logger.logp(Level.FINE, LOG_CLASS, "addMBean",
                        "unable to get ClassLoader for MBean {0}", objectName.toString());
                    return;
                }
        
                CachedMBeanType cachedMBeanType = (CachedMBeanType)
                    classNameToCachedMBeanType.get(className);
        
                // A type is built once per class name and reused for every later MBean of that
                // class.
                if(null == cachedMBeanType) {
                    try {
                        cachedMBeanType = createCachedMBeanType(objectName, 
                                                                className, 
                                                                classLoader);
                    } catch (Throwable e) {                
                        logger.log(Level.WARNING,
                                   "Cannot load mbean implementation class " +
                                   className +
                                   " from classloader " + classLoader + 
                                   " - replacing with java.lang.Object" +
                                   " : " + objectName,
                                   e);
                        // The fallback type is stored under java.lang.Object, not under the
                        // original class name, so the next MBean of that class tries to load the
                        // class again.
                        cachedMBeanType = createCachedMBeanType(
                            objectName,
                            Object.class.getName(),
                            classLoader);
                    }
                }
                
                ServerCachedMBeanProxy mbean;
                try{
                    // The proxy gets the type's effective policies and shares this manager's
                    // scheduler, pool and persistence toolkit. An InstanceNotFoundException from
                    // this block means the MBean has already gone and is a quiet skip; any other
                    // failure becomes a RuntimeException.
                    mbean = new ServerCachedMBeanProxy(
                            objectName, 
                            cachedMBeanType.getAttributeCachingPolicies(),
                            mbeanServer,
                            scheduler,
                            taskPool,
                            persistenceToolkit,
                            connectionID,
                            depersistedAttributes,
                            isLoopbackServer,
                            useSoftReference,
                            useCascadeOptim);

                    logger.logp(Level.FINE, LOG_CLASS, "addMBean", 
                        "adding MBean \"{0}\" to cache", objectName.toString());    

                    cache.registerMBean(mbean, objectName);
                    objectNameToServerCachedMBeanProxy.put(objectName, mbean);        
                }catch(InstanceNotFoundException infe){
                    logger.log(Level.FINE, "unable to add MBean {0}: mbean " +
                                           "is no longer registered", objectName);
                    return;
                }catch(Exception exception) {
                    if (logger.isLoggable(Level.FINE)){
                        logger.log(Level.FINE,
                            "unable to register MBean " + objectName + " in cache",
                            exception);
                    }
                    throw new RuntimeException(
                        "unable to register MBean \"" + objectName + "\" in cache",
                        exception);
                }

                try{
                    // Only an MBean that declares cachingStartedBy(ObjectName) returning void is
                    // told. A failure is logged and does not undo the caching.
                    if (isInterestedInCachingStart(objectName)) {
                        ServerCacheCallback cacheCallback =
                            getCacheCallbackProxy(objectName);

                        cacheCallback.cachingStartedBy(serverCacheManagerON);
                    }
                }catch (Exception ex) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE,
                                   "unable to notify MBean {0}" +
                                   objectName + " of caching start", ex);
                    }
                }
        
                // Add a listener to this MBean
                // synchronised with cachedMBeanInstanceLock
                try {
                    // The listener is added on the cache's proxy, not on the real MBean, so
                    // handleNotification sees what the proxy emits.
                    if (!isLoopbackServer)
                        cache.addNotificationListener(objectName, this, null, null);
                } catch (InstanceNotFoundException ex) {
                    logger.logp(Level.FINE, LOG_CLASS, "addMBean", 
                        "unable to add a notification listener on MBean \"" + 
                        objectName.toString() + "\"", ex);
                    return;
                }

                // send notification to remote cache if the MBean is not already 
                // present in the database.
                if (depersistedAttributes == null && !isLoopbackServer){
                    Object lock = mbean.getCacheUpdateLock();
                    synchronized(lock){
                        sendMBeanRegistrationNotification(mbean.toCachedMBean(), cachedMBeanType);
                    }
                }
            }
        } catch (RuntimeException ex){
            logger.logp(Level.SEVERE, LOG_CLASS, "addMBean", 
                "unexpected exception adding mbean \"" + objectInstance.getObjectName().toString() + "\"", ex);
            throw ex;
        }
    }

    // sendMBeanRegistrationNotification
    // SHOULD ONLY EVER BE CALLED BY AN OBJECT WHO HAS OWNS THE LOCK
    // ON cachedMBeanInstanceLock
    private void sendMBeanRegistrationNotification(CachedMBean cachedMBean,
                                                   CachedMBeanType cachedMBeanType) {	
        // The type cached.JMX.mbean.registered keeps these apart from the delegate's own
        // registration notifications.
        Notification notif = 
            new MBeanServerNotification(
                                        "cached.JMX.mbean.registered",
                                        this, 
                                        0,
                                        cachedMBean.getObjectName());
                                       
        // The user data is a two-element array: the CachedMBean, then its type. Each is
        // CompositeData when a marshaller exists; otherwise the CachedMBean is sent as a copy and
        // the type as the object itself.
        notif.setUserData(new Object[] {
          objectMarshaller != null
          ? cachedMBean.toCompositeData(null,objectMarshaller)
          : new CachedMBean(cachedMBean),
          objectMarshaller != null
          ? cachedMBeanType.toCompositeData(null,objectMarshaller)
          : cachedMBeanType } );
        
        notif.setSequenceNumber(seqNumber++);
        sendNotification( notif );
        sentRegistrationNotificationNumber.incrementValue();
        
        logger.logp(Level.FINE, LOG_CLASS, "sendMBeanRegistrationNotification", 
            "cached mbean registration sent for: {0}, seq={1}", 
            new Object[] {cachedMBean.getObjectName(),
                          new Long(notif.getSequenceNumber())});        
    }
    
    // sendMBeanUnregistrationNotification
    // SHOULD ONLY EVER BE CALLED BY AN OBJECT WHO HAS OWNS THE LOCK
    // ON cachedMBeanInstanceLock
    private void sendMBeanUnregistrationNotification(ObjectName objectName) {	
        // Only the name travels with an unregistration notification.
        Notification notif = 
            new MBeanServerNotification(
                                        "cached.JMX.mbean.unregistered",
                                        this, 
                                        0,
                                        objectName);
        
        notif.setSequenceNumber(seqNumber++);
        sendNotification( notif );
        sentUnregistrationNotificationNumber.incrementValue();

        logger.logp(Level.FINE, LOG_CLASS, "sendMBeanUnregistrationNotification", 
            "cached mbean unregistration sent for: {0}, seq={1}", 
            new Object[] {objectName,
                          new Long(notif.getSequenceNumber())});        
    }

    /**
     * Unregisters the proxy from the cache, drops its map entry and tells clients, all under the
     * lock. A name that is no longer cached is ignored, so a second removal of the same name sends
     * nothing.
     */
    private void removeMBean(ObjectName objectName) {
        synchronized(cachedMBeanInstanceLock) {
            // do we really need to check for registration ? 
            if (!cache.isRegistered(objectName)){
                logger.logp(Level.FINEST,
                            LOG_CLASS, "removeMBean",
                            "MBean has already been removed from cache, skip");
                return;
            }

            try {
                logger.logp(
                    Level.FINEST, LOG_CLASS, "removeMBean", 
                    "removing MBean \"{0}\" from cache", 
                    objectName);        		
        
                cache.unregisterMBean(objectName);
                objectNameToServerCachedMBeanProxy.remove(objectName);
            } catch (Exception exception) {
                logger.logp(Level.FINE, LOG_CLASS, "removeMBean",
                    "unable to unregister MBean \"{0}\" from cache",
                    objectName.toString());
                // If unregistration fails, it is rethrown as a RuntimeException and no
                // notification goes out.
                throw new RuntimeException(
                    "unable to unregister MBean \"" + objectName + "\" from cache",
                    exception);
            }
            sendMBeanUnregistrationNotification(objectName);
        }
        
    }
    
    /**
     * Example: for class C extends B implements I, where B extends Object, the walk collects
     * [java.lang.Object, B, I, C]. Reversed, that gives [C, I, B, java.lang.Object], nearest
     * first.
     */
    static ArrayList getAncestors(Class mbeanClass) {
        LinkedHashSet ancestorSet = new LinkedHashSet();
        addAllAncestors(mbeanClass, ancestorSet);			
        ArrayList result = new ArrayList(ancestorSet);
        Collections.reverse(result);
        return result;
    }

    /**
     * A post-order walk: the superclass chain first, then each interface's ancestors, then the
     * class itself. The LinkedHashSet keeps each name at its first position, so an interface
     * reached twice appears once.
     */
    static void addAllAncestors(Class clazz, LinkedHashSet result) {        
        Class superClass = clazz.getSuperclass();
        if(null != superClass) {
            addAllAncestors(superClass, result);
        }

        Class[] interfaces = clazz.getInterfaces();

        if(null != interfaces) {
            for(int i = 0; i < interfaces.length; i++) {
                addAllAncestors(interfaces[i], result);
            }
        }

        result.add(clazz.getName());
    }
    
    /**
     * Wraps the proxy's current policies in an AttributeCachingPolicyMap to return them. Unknown
     * names throw InstanceNotFoundException.
     */
    public AttributeCachingPolicyMap getAttributeCachingPolicyMap
        (ObjectName objectName)
        throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)
            objectNameToServerCachedMBeanProxy.get(objectName);
        if (proxy == null) {
            throw new InstanceNotFoundException(objectName.toString());
        } else {
            return new
                AttributeCachingPolicyMap(proxy.getAttributeCachingPolicies());
        }
    }

    /**
     * Builds a readable listing with one "name : policy" line per attribute, in the map's
     * iteration order.
     */
    public String getAttributeCachingPolicies(ObjectName objectName)
        throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)
            objectNameToServerCachedMBeanProxy.get(objectName);
        if (proxy == null){
            throw new InstanceNotFoundException(objectName.toString());
        } else {
            Map policies = proxy.getAttributeCachingPolicies();
            if (policies == null) {
                return "No policies defined for the MBean " + objectName;
            }
            StringBuffer buf = new StringBuffer();
            buf.append("Caching policies for " + objectName + "\n\n");
            Iterator ite = policies.keySet().iterator();
            while (ite.hasNext()) {
                String attrName = (String)ite.next();
                AttributeCachingPolicy policy =
                    (AttributeCachingPolicy)policies.get(attrName);
                buf.append(attrName + " : " + policy.toString() + "\n");
            }
            return buf.toString();
        }
    }

    /**
     * Uses this manager's own file set and policy map, so separate managers parse the same files
     * separately.
     */
    private Map getAttributeCachingPolicies(String className,
                                            ClassLoader resourceLoader) {
        return getAttributeCachingPolicies(className, resourceLoader,
                                           cachingPolicyFiles,
                                           classNameToBaseCachingPolicies);
    }

    /**
     * Finds the base policies for one class: first in package.cache.xml files from the root
     * package down, then in the class's own file. Example for a.b.C: it tries package.cache.xml,
     * a/package.cache.xml, a/b/package.cache.xml, then a/b/C.cache.xml, and stops at the first
     * file that defines a.b.C. Returns null when none does.
     */
    public static Map
    getAttributeCachingPolicies(String className,
                                ClassLoader resourceLoader,
                                Set cachingPolicyFiles,
                                Map classNameToBaseCachingPolicies) {
    
        // have we already determined the base attribute caching policies
        // for the specified class?
        synchronized (classNameToBaseCachingPolicies) {
            // A stored null counts as an answer, so a class with no policy file is searched for
            // only once.
            if (classNameToBaseCachingPolicies.containsKey(className))
                return (Map)classNameToBaseCachingPolicies.get(className);

            /*
             * package.cache.xml file for each package
             */
            int index = 0;

            logger.log(Level.FINEST, "Looking for caching policy file for {0}", className);
            do {
                String fileName = className.substring(0, index).replace(
                    '.', '/') + "package.cache.xml";
                loadCachingPolicyFile(fileName, resourceLoader, cachingPolicyFiles,
                                      classNameToBaseCachingPolicies);

                if (classNameToBaseCachingPolicies.containsKey(className)) {
                    return (Map)
                        classNameToBaseCachingPolicies.get(className);
                }
                // indexOf returns -1 once no dot remains after index, which makes index 0 and ends
                // the loop after the deepest package.
                index = className.indexOf('.', index) + 1;
            } while (index != 0);

            /*
             * <classname>.cache.xml file
             * Have nested classes in the same file, generate
             * something like :
             * 
             * nested.class.name.cache.xml
             * nested.class$name.cache.xml  (class$name is a toplevel class)
             */
            String fileName = className.replace('.', '/').replace('$', '.');
            fileName += ".cache.xml";
            loadCachingPolicyFile(fileName, resourceLoader, cachingPolicyFiles,
                                  classNameToBaseCachingPolicies);

            /*
             * Opps... the class has no default attribute caching policy
             */
            if (classNameToBaseCachingPolicies.containsKey(className))
                return (Map)
                    classNameToBaseCachingPolicies.get(className);

            classNameToBaseCachingPolicies.put(className, null);
            return null;
        }
    }

    private static SoftReference parser = null;
    
    /**
     * One validating, non-namespace-aware parser is shared by all managers through a SoftReference
     * and rebuilt if the collector clears it. Callers synchronize on it while parsing. Returns
     * null when no parser can be created.
     */
    static SAXParser getParser() {
        SAXParser saxParser = null;
        if (parser != null) {
            saxParser = (SAXParser)parser.get();
            if (saxParser != null)
                return saxParser;
        }

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        factory.setNamespaceAware(false);
        try {
            // never expand external general entities
            factory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ex) {
            // A factory that rejects the feature is logged and still used.
            logger.log(Level.FINE, "unable to disable external entities", ex);
        }

        try{
            saxParser = factory.newSAXParser();
            parser = new SoftReference(saxParser);
        } catch(Exception ex){
            logger.log(Level.FINE, "unable to instanciate SAX parser", ex);
        }
        return saxParser;        
    }

    /**
     * Parses one policy resource if it exists and has not been seen before. A class it defines is
     * added only when absent, so the first file to define a class wins. Each stored policy map is
     * the canonical instance from CanonicalObjectCache.
     */
    private static void
    loadCachingPolicyFile(String fileName,
                          ClassLoader resourceLoader,
                          Set cachingPolicyFiles,
                          Map classNameToBaseCachingPolicies) {
        URL url = null;
        // With no class loader, the system class loader is used to find the resource.
        if (resourceLoader != null)
            url = resourceLoader.getResource(fileName);
        else {
            // in case the MBeanInfo implementation class is not visible from
            // the ServerCacheManager's classloader, might be a problem?
            url = ClassLoader.getSystemClassLoader().getResource(fileName);
        }

        if(null != url && !cachingPolicyFiles.contains(url)) {
            InputSource input = null;
            logger.logp(Level.FINEST, LOG_CLASS, "loadCachingPolicyFile",
                        "loading caching policy file \"{0}\"", url);
            synchronized(cachingPolicyFiles) {
                // an exception may occur and leave the 
                // URL corresponding to this file URL in the 
                // list of loaded  (empty) files
                cachingPolicyFiles.add(url); 
            }
            try {
                input = new InputSource(url.openStream());

                SAXParser parser = getParser();
                // Without a parser, the file stays marked as loaded and contributes nothing.
                if (parser == null)
                    return;

                CachingPoliciesHandler handler = new CachingPoliciesHandler();
                // save a call on SAX parse method synchronisation
                synchronized (parser) {
                    parser.parse(input, handler);
                }

                Map parsedCachingPolicies = handler.getCachingPolicies();

                // The only caller holds the monitor of classNameToBaseCachingPolicies, which
                // guards these puts.
                for(Iterator i = parsedCachingPolicies.keySet().iterator();
                    i.hasNext(); ) {
                    String className = (String)i.next();

                    if(classNameToBaseCachingPolicies.containsKey(className)) {
                        logger.logp(Level.FINEST, LOG_CLASS,
                                    "loadCachingPolicyFile", 
                                    "caching policy already loaded for {0}",
                                    className);
                    } else {
                        classNameToBaseCachingPolicies.put(
                                className,
                                CanonicalObjectCache.getCanonicalRef(
                                        parsedCachingPolicies.get(className)));
                    }
                }
            } catch(IOException exception) {
                logger.logp(Level.FINE, LOG_CLASS, "loadCachingPolicyFile",
                    "Error loading caching policy file: " + url, exception);
            } catch(SAXException exception) {
                logger.logp(Level.FINE, LOG_CLASS, "loadCachingPolicyFile",
                    "Error loading caching policy file: " + url, exception);
            } finally {
                // The resource stream is closed even when parsing fails.
                try{
                    if (input != null) 
                        input.getByteStream().close();
                } catch(IOException e) {}
            }
        }
    }
    
    /**
     * Builds the type for one class: its ancestor list, the policies merged over those ancestors,
     * and the live MBeanInfo of the given MBean. The result is cached by class name. Throws
     * RuntimeException when the class cannot be loaded or the MBeanInfo cannot be read.
     */
    private CachedMBeanType createCachedMBeanType(ObjectName objectName, 
                                                  String className,
                                                  ClassLoader classLoader) {
        CachedMBeanType cachedMBeanType = new CachedMBeanType();
        cachedMBeanType.setClassName(className);

        /*
         * Add ancestor names to the CachedMBeanType
         */
        Class mbeanClass = null;
        try {
            mbeanClass = Class.forName(className, true, classLoader);
                
        } catch(ClassNotFoundException exception) {
            logger.logp(Level.FINE, LOG_CLASS, 
                        "addMBean", "unable to instanciate Class " + 
                        className + " for ObjectName " + objectName , exception);
            throw new RuntimeException(
                "unable to instanciate Class\"" + className + "\"", 
                exception);
        }
            
        String[] ancestors = (String[])
            (getAncestors(mbeanClass)).toArray(new String[0]);

        cachedMBeanType.setAncestors(ancestors);

        /*
         * Make sure that caching policies are defined
         */
        for(int i = 0; i < ancestors.length; i++) {	
            getAttributeCachingPolicies(ancestors[i], classLoader);
        }
        
        /*
         * Calculate the effective caching policies
         */	
        AttributeCachingPolicyMap attrCachingPolicies = 
            new AttributeCachingPolicyMap();

        // Merging runs from the last ancestor to the first, so nearer classes overwrite farther
        // ones. For [C, I, B, java.lang.Object], a policy for attribute x defined in both B and C
        // ends up as C's.
        for (int i = ancestors.length - 1; i >= 0; i--) {
            Map policies = getAttributeCachingPolicies(ancestors[i],
                                                       classLoader);
            // first apply only leaf level policies
            if (policies != null) {
                attrCachingPolicies.putAll(policies);
            }
        }
        
        /*
         * Add MBeanInfo to CachedMBeanType
         */
        try{
            // The MBeanInfo comes from the first MBean of this class and is shared by every later
            // MBean of the class.
            cachedMBeanType.setMBeanInfo(mbeanServer.getMBeanInfo(objectName));
        } catch(Exception ex){
            logger.logp(Level.FINE, LOG_CLASS, 
                        "addMBean", "unable to get MBeanInfo for MBean \"" +
                        objectName + "\"", ex);
            throw new RuntimeException(
                "unable to get MBeanInfo for MBean \"" + objectName + "\"", ex);
        }
        
        cachedMBeanType.setAttributeCachingPolicies(attrCachingPolicies);
        
        synchronized(classNameToCachedMBeanType) {
            classNameToCachedMBeanType.put(className, cachedMBeanType);
        }

        return cachedMBeanType;
    }

    // LOG STATISTICS

    public Integer getMBeanCount() {
        return cache.getMBeanCount();
    }

    /**
     * A null or empty pattern means all names. A malformed pattern returns the exception text
     * instead of a list.
     */
    public String queryMBeanNames(String pattern) {
        StringBuffer buf = new StringBuffer();
        if (pattern == null || pattern.equals("")) {
            pattern = "*:*";
        }
        try {
            ObjectName pat = new ObjectName(pattern);
            Set res = cache.queryNames(pat, null);
            Iterator ite = res.iterator();
            while(ite.hasNext()) {
                ObjectName on = (ObjectName)ite.next();
                buf.append(on.toString() + "\n");
            }
                
        } catch(Exception ex) {
            buf.append("Exception : " + ex.toString());
        }
        return buf.toString();
    }

    /**
     * Copies the proxy map under its own monitor, which is the mutex of
     * Collections.synchronizedMap, then reports each proxy's init and refresh tasks. Init entries
     * carry the init policy and interval with refresh interval -1. Refresh entries carry the
     * refresh interval, with policy N/A and init interval -1. Unrecognised status codes show as
     * UNDEFINED.
     */
    public TaskInfoMap getTasksStatus() {
        Map result = new HashMap();
        Map proxies;
        synchronized (objectNameToServerCachedMBeanProxy) {
            proxies = new HashMap(objectNameToServerCachedMBeanProxy);
        }
        
        for (Iterator i = proxies.keySet().iterator();
             i.hasNext(); ) {
            ObjectName objectName = (ObjectName)i.next();
            ServerCachedMBeanProxy proxy = 
                (ServerCachedMBeanProxy)proxies.
                get(objectName);
            List tasks = new LinkedList();
            for (Iterator initIt = proxy.getInitTasks().iterator();
                 initIt.hasNext(); ) {
                InitAttributesTask initTask = (InitAttributesTask)initIt.next();
                TaskInfo task = new TaskInfo();
                task.setObjectName(objectName);
                task.setType("INIT");
                if (initTask.getStatus() == Task.UN_SCHEDULED) {
                    task.setStatus("UN_SCHEDULED");
                } else if ((initTask.getStatus()) == Task.SCHEDULED) {
                    task.setStatus("SCHEDULED");
                } else if((initTask.getStatus()) == Task.WAITING) 
                    task.setStatus("WAITING");
                else if (initTask.getStatus() == Task.RUNNING) {
                    task.setStatus("RUNNING");
                } else if (initTask.getStatus() == Task.TERMINATED) {
                    task.setStatus("TERMINATED");
                } else {
                    task.setStatus("UNDEFINED"); 
                }
                task.setInitPolicy(initTask.getInitPolicy());
                task.setInitInterval(initTask.getInitInterval());
                task.setRefreshInterval(-1);
                task.setAttributes((String[])initTask.getAttributeNames().
                                   toArray(new String[0]));
                tasks.add(task);                
            }
            
            for (Iterator refreshIt = proxy.getRefreshTasks().iterator();
                 refreshIt.hasNext(); ) {
                RefreshAttributesTask refreshTask = 
                    (RefreshAttributesTask)refreshIt.next();
                TaskInfo task = new TaskInfo();
                task.setObjectName(objectName);
                task.setType("REFRESH");
                if (refreshTask.getStatus() == Task.UN_SCHEDULED) {
                    task.setStatus("UN_SCHEDULED");
                } else if (refreshTask.getStatus() == Task.SCHEDULED) {
                    task.setStatus("SCHEDULED");
                } else if (refreshTask.getStatus() == Task.WAITING) {
                    task.setStatus("WAITING");
                } else if (refreshTask.getStatus() == Task.RUNNING) {
                    task.setStatus("RUNNING");
                } else if (refreshTask.getStatus() == Task.TERMINATED) {
                    task.setStatus("TERMINATED");
                } else {
                    task.setStatus("UNDEFINED"); 
                }
                task.setInitPolicy("N/A");
                task.setInitInterval(-1);
                task.setRefreshInterval(refreshTask.getRefreshInterval());
                task.setAttributes((String[])(refreshTask.getAttributeNames().
                                              toArray(new String[0])));
                tasks.add(task);
            }
            result.put(objectName, (TaskInfo[])tasks.toArray(new TaskInfo[0]));
        }
        
        return new TaskInfoMap(result);
    }


    // get a callback proxy to the cached MBean.
    private ServerCacheCallback getCacheCallbackProxy(ObjectName objectName) 
        throws InstanceNotFoundException, ReflectionException {
        ServerCacheCallback callback;
        boolean isMXBean = false;
        try{
            MBeanInfo mbeanInfo = mbeanServer.getMBeanInfo(objectName);
            Method getDescriptor = MBeanInfo.class.getMethod("getDescriptor");
            Object descriptor = getDescriptor.invoke(mbeanInfo);
            Method getFieldValue = descriptor.getClass().getMethod("getFieldValue", String.class);
            String mxbean = (String)getFieldValue.invoke(descriptor, "mxbean");
            isMXBean = "true".equals(mxbean);
        } catch(NoSuchMethodException ex) {
            isMXBean = false;
        } catch(InstanceNotFoundException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new ReflectionException(ex,
                "Cannot get MBean descriptor to find out if [" +
                objectName.getCanonicalName() + "] is an MXBean.");
        }

        if (isMXBean) {
            try {
                callback = (ServerCacheCallback)JMX_newMXBeanProxy.invoke(
                                    JMX_class,
                                    mbeanServer,
                                    objectName,
                                    ServerCacheCallback.class);
                logger.logp(Level.FINEST,
                            LOG_CLASS, "getAttributeCachingPolicyListener",
                            "Retrieved an AttributeCachingPolicyListener " +
                            "proxy to the MXBean [{0}]", 
                            new Object[] {objectName});                
            } catch(Exception ex){
                throw new ReflectionException(ex, 
                    "Failed to retrieve MXBean proxy for:" +
                    objectName.getCanonicalName());
            }
        }else{
            callback = (ServerCacheCallback)
                MBeanServerInvocationHandler.newProxyInstance(mbeanServer,
                                                              objectName,
                                                              ServerCacheCallback.class,
                                                              false);
            logger.logp(Level.FINEST,
                        LOG_CLASS, "getCacheCallback",
                        "Retrieved a CacheCallback proxy to the MBean [{0}]", 
                        new Object[] {objectName});
        }

        return callback;       
    }

    /**
     * True only when the MBean declares cachingStartedBy(ObjectName) returning void.
     */
    private boolean isInterestedInCachingStart(ObjectName objectName)
        throws InstanceNotFoundException, IntrospectionException,
               ReflectionException {
        return doesMBeanHaveOperation
            (objectName, "cachingStartedBy",
             new String[] {ObjectName.class.getName()},
             void.class.getName());
    }

    /**
     * Either parameter form qualifies: an AttributeCachingPolicyMap or a CompositeData in the
     * second position, each after an ObjectName and returning void.
     */
    private boolean isInterestedInCachingPolicyChanges(ObjectName objectName)
        throws InstanceNotFoundException, IntrospectionException,
               ReflectionException {
        return doesMBeanHaveOperation(objectName,
                                      "attributeCachingPoliciesChanged",
                                      new String[] {
                                          ObjectName.class.getName(),
                                          AttributeCachingPolicyMap.
                                          class.getName()
                                      },
                                      void.class.getName()) ||
            doesMBeanHaveOperation(objectName,
                                   "attributeCachingPoliciesChanged",
                                   new String[] {
                                       ObjectName.class.getName(),
                                       "javax.management.openmbean.CompositeData"
                                   },
                                   void.class.getName());
    }


    /**
     * Scans the MBean's declared operations and stops at the first match.
     */
    private boolean doesMBeanHaveOperation(ObjectName objectName,
                                           String operationName,
                                           String[] paramTypes,
                                           String returnType)
        throws InstanceNotFoundException, IntrospectionException,
               ReflectionException {
        boolean hasOperation = false;

        MBeanInfo mbeanInfo = mbeanServer.getMBeanInfo(objectName);
        MBeanOperationInfo[] operations = mbeanInfo.getOperations();

        int opCount = operations.length;
        int opIndex = 0;
        while (!hasOperation && opIndex < opCount) {
            hasOperation = isSameOperation(operationName,
                                           paramTypes,
                                           returnType,
                                           operations[opIndex]);
            opIndex++;
        }

        return hasOperation;
    }

    /**
     * The name, the return type and every parameter type name must match exactly and in order. An
     * overload with any other signature does not match.
     */
    private boolean isSameOperation(String operationName,
                                    String[] paramTypes,
                                    String returnType,
                                    MBeanOperationInfo mbeanOperation) {
        if (!operationName.equals(mbeanOperation.getName()))
            return false;

        if (!returnType.equals(mbeanOperation.getReturnType()))
            return false;

        MBeanParameterInfo[] mbeanParams = mbeanOperation.getSignature();

        if (paramTypes.length != mbeanParams.length)
            return false;

        int paramCount = paramTypes.length;
        for (int i = 0; i < paramCount; i++) {
            if (!paramTypes[i].equals(mbeanParams[i].getType()))
                return false;
        }

        return true;
    }

    /**
     * Reads an attribute straight from the real server. A String[] comes back as is. A
     * CompositeData becomes one "key = value" string per item, in the type's keySet order. Any
     * other type, or any failure, returns null.
     */
    public String[] getRemoteInstrumAttribute(ObjectName objectName,
                                             String attribute) {
        try {
            Object res = mbeanServer.getAttribute(objectName, attribute);

            if (res instanceof String[])
                return (String[]) res;

            if (!(res instanceof CompositeData))
                return null;

            CompositeData data = (CompositeData) res;
            CompositeType type = data.getCompositeType();
            Set keys = type.keySet();
            String[] result = new String[keys.size()];
            int idx = 0;
            for (Iterator ite = keys.iterator(); ite.hasNext(); ) {
                String key = (String) ite.next();
                Object value = data.get(key);
                result[idx] = key + " = " + String.valueOf(value);
                idx++;
            }
            return result;
        } catch(Exception ex) {}
        return null;
    }
    
    /**
     * Each returned attribute becomes "name = value". Attributes the server leaves out of the
     * AttributeList are simply absent, and any failure returns null.
     */
    public String[] getRemoteInstrumAttributes(ObjectName objectName,
                                               String[] attributes) {
        try {
            AttributeList attrList =
                mbeanServer.getAttributes(objectName, attributes);
            String[] res = new String[attrList.size()];
            for (int i = 0; i < attrList.size(); i++) {
                Attribute attr = (Attribute)attrList.get(i);
                res[i] = attr.getName() + " = " + String.valueOf(attr.getValue());
            }
            return res;
        } catch (Exception ex){
            return null;
        }
    }

    /**
     * Created once per JVM as a daemon timer under the class lock, so every manager shares one
     * writer thread.
     */
    synchronized Timer getPersistenceWriterTimer(){
        synchronized (ServerCacheManager.class) {
            if (persistenceWriterTimer == null) {
                persistenceWriterTimer = new Timer(true);
            }
            return persistenceWriterTimer;
        }
    }

    /**
     * Deletion is keyed only by the attribute's handback. The task works on the copy taken here,
     * runs as soon as the timer allows, and logs failures at INFO.
     */
    private void removeCachedAttribute(ObjectName on,
                                       CachedAttribute attribute){
        final CachedAttribute ca = new CachedAttribute(attribute);
        getPersistenceWriterTimer().schedule(new TimerTask(){
            public void run(){
                try {
                    Map keyValues = new HashMap();
                    keyValues.put("handback", ca.getHandback());
                    persistenceToolkit.deleteCachedAttributes(keyValues);
                } catch(Exception exception) {
                    logger.log(
                            Level.INFO,
                        "\"" + on + "\" MBean: error removing cached attribute \"" + ca.getName() + "\" from persistence",
                        exception);
                }
            }
        }, 0);
    }

    /**
     * Reads every persisted row for this connectionID and groups the rows by ObjectName, then by
     * attribute name. Each row becomes a CachedAttribute carrying name, value, type, exception,
     * handback and refresh date.
     */
    private Map loadCachedMBeans(){
        logger.logp(Level.FINEST, LOG_CLASS, "loadCachedMBeans", 
                    "loading cached MBeans of connection \"{0}\" from persistence", connectionID);
        Map cachedMBeans = new HashMap();
        try{
            Map keyValues = new HashMap();
            keyValues.put("connectionID", connectionID);
            boolean fullLoad = false;
            
            Iterator cachedAttrDOsIt = null;
            try{
                cachedAttrDOsIt = 
                        persistenceToolkit.loadCachedAttributes(keyValues, 
                            ServerCachedMBeanProxy.nonLazyLoadedFields).iterator();
            }catch(AbstractMethodError e){
                cachedAttrDOsIt = 
                        persistenceToolkit.loadCachedAttributes(keyValues)
                          .iterator();
                fullLoad = true;
            }
            for (Iterator i = cachedAttrDOsIt; i.hasNext(); ) {
                CachedAttributeDataObject dataObject =
                    (CachedAttributeDataObject)i.next();

                CachedAttribute cachedAttr = new CachedAttribute();
                cachedAttr.setInitialized(fullLoad);
                if (dataObject.getLastRefresh() != null){
                    cachedAttr.setLastRefresh(
                                new Date(dataObject.getLastRefresh().getTime()));
                }else{
                    // A missing refresh date becomes time 0, which any non-negative client
                    // timestamp counts as up to date in syncWithTimestamps.
                    cachedAttr.setLastRefresh(new Date(0));
                }
                // Rows whose stored exception is a RuntimeErrorException are not reloaded.
                if (dataObject.getException() instanceof RuntimeErrorException){
                    continue;
                } else{
                    cachedAttr.setName(dataObject.getAttribute());
                    cachedAttr.setException(dataObject.getException());
                    cachedAttr.setType(dataObject.getType());
                    cachedAttr.setValue(dataObject.getValue());
                    cachedAttr.setHandback(dataObject.getHandback());
                }
                if (cachedMBeans.containsKey(dataObject.getObjectName())) {
                    Map cachedAttrs =
                        (Map)cachedMBeans.get(dataObject.getObjectName());
                    // For a duplicate row, the later one wins and the earlier one is queued for
                    // deletion from persistence.
                    if (cachedAttrs.containsKey(dataObject.getAttribute())){
                        logger.log(Level.FINE,
                            "Database contains a duplicate attribute {0} for {1}",
                            new Object[]{dataObject.getAttribute(),
                                         dataObject.getObjectName()});
                        CachedAttribute old = (CachedAttribute)cachedAttrs.get(dataObject.getAttribute());
                        removeCachedAttribute(dataObject.getObjectName(), old);
                    }
                    cachedAttrs.put(cachedAttr.getName(), cachedAttr);
                } else {
                    Map cachedAttrs = new HashMap();
                    cachedAttrs.put(cachedAttr.getName(), cachedAttr);
                    cachedMBeans.put(dataObject.getObjectName(), cachedAttrs);
                }
            }
        }catch(Exception exception){
            logger.logp(
                Level.INFO,
                LOG_CLASS, "loadCachedMBeans", 
                "error loading cache MBeans for connection \"" + connectionID + "\" from persistence",
                exception);
        }

        return cachedMBeans;
    }

    /**
     * For the domain "a/dom", returns "a/", slash included. A domain with no slash, or with a
     * slash in first position, gives null.
     */
    static String getFirstCascade(ObjectName on) {
        String domain = on.getDomain();
        String cascade = null;
        int cascadeIndex = domain.indexOf('/');

        if (cascadeIndex > 0) {
            cascade = domain.substring(0, cascadeIndex + 1);
        }

        return cascade;
    }

    /**
     * Strips the first cascade prefix from the canonical name, so "a/dom:k=v" becomes "dom:k=v",
     * shared through CanonicalObjectCache. A name that is not cascaded throws
     * IllegalArgumentException.
     */
    public static ObjectName getUncascadedObjectName(ObjectName on){
        String cascade = getFirstCascade(on);
        if (cascade == null){
            throw new IllegalArgumentException("Name is not cascaded: " + on);
        }

        return CanonicalObjectCache.getObjectNameRef(
                                    on.getCanonicalName().substring(cascade.length()));
    }

    /**
     * Finds the ClientCacheManager that serves the first cascade of objectName in mbs. Returns
     * null when the name is not cascaded, when it is that manager's own name, when that manager is
     * not registered, or when proxy creation or the connection fails.
     */
    public static ClientCacheManagerMBean getCascadedClientCacheManager(
                                    MBeanServerConnection mbs,
                                    ObjectName objectName) { 
        // protection against loopback connectors (in cascaded case)
        ObjectName cascadedCCMName = null;
        String cascade = getFirstCascade(objectName);
        if (cascade != null){
            cascadedCCMName =
                                    ClientCacheManager.getCascadedClientCacheManagerName(
                                                        cascade);
        }

        try{
            if (cascadedCCMName == null ||
                                    objectName.equals(cascadedCCMName) ||
                                    !mbs.isRegistered(cascadedCCMName)){
                return null;
            }
            try{
                // Uses an MXBean proxy when javax.management.JMX was found at class load, and a
                // standard proxy otherwise.
                if (JMX_newMXBeanProxy != null) {
                    return (ClientCacheManagerMBean)JMX_newMXBeanProxy.invoke(
                                            JMX_class,
                                            mbs,
                                            cascadedCCMName,
                                            ClientCacheManagerMBean.class);
                }
                return (ClientCacheManagerMBean)
                    MBeanServerInvocationHandler.newProxyInstance(mbs,
                                                                  cascadedCCMName,
                                                                  ClientCacheManagerMBean.class,
                                                                  false);
            } catch(Exception e){
                return null;
            }
        } catch(IOException e){
            return null;
        }
    }

    /**
     * Returns the proxy's default policies wrapped for return. Unknown names throw
     * InstanceNotFoundException.
     */
    public AttributeCachingPolicyMap getDefaultCachingPolicies(ObjectName objectName)
                    throws InstanceNotFoundException{
        ServerCachedMBeanProxy proxy = getCachedMBeanProxy(objectName);

        return new AttributeCachingPolicyMap(proxy.getDefaultCachingPolicies());
    }

    /**
     * Both arrays must be non-null and of equal length. When cascade is set and the cascade
     * optimisation is off, a name whose downstream manager is reachable has its change forwarded
     * there under the uncascaded name. Otherwise the proxy applies the change, and a direct MBean
     * that declares attributeCachingPoliciesChanged receives only the policies that actually
     * changed. Errors are logged per name and the loop continues.
     */
    public void modifyAttributeCachingPolicies(ObjectName[] objectNames,
                                               AttributeCachingPolicyMap[] newPolicies,
                                               boolean cascade,
                                               boolean resetOthers){
        if (objectNames == null || newPolicies == null){
            throw new IllegalArgumentException("Null array");
        }
        if (newPolicies.length != objectNames.length){
            throw new IllegalArgumentException("Mismatching array lengthes");
        }
        
        for(int i=0, n=objectNames.length; i<n; i++) {
            ObjectName on = objectNames[i];
            try{
                ServerCachedMBeanProxy cachedMBean = getCachedMBeanProxy(on);
                if (cascade && !useCascadeOptim){
                    ClientCacheManagerMBean cascadedCCM;
                    if (null != (cascadedCCM = getCascadedClientCacheManager(mbeanServer, on))){
                        cascadedCCM.modifyAttributeCachingPolicies(getUncascadedObjectName(on),
                                                                   newPolicies[i],
                                                                   true,
                                                                   resetOthers);
                        continue;
                    }
                }
                AttributeCachingPolicyMap changed;
                changed = cachedMBean.modifyAttributeCachingPolicies(newPolicies[i],
                                                                     resetOthers);
                // Nothing is sent to the MBean when no policy changed.
                if (!cachedMBean.isCascadedCachedMBean()){
                    try {
                        if (!changed.isEmpty() &&
                                    isInterestedInCachingPolicyChanges(on)) {
                            logger.logp(Level.FINEST,
                                        ServerCachedMBeanProxy.class.getName(),
                                        "modifyAttributeCachingPolicies",
                                        "Notifying cached MBean {0} of caching policy change",
                                        new Object[]{on});
                            getCacheCallbackProxy(on).
                                        attributeCachingPoliciesChanged(serverCacheManagerON,
                                                                        changed);
                        }
                    } catch (InstanceNotFoundException ie) {
                        // ignore
                    } catch (Exception ex) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, LOG_CLASS,
                                    "setAttributeCachingPolicies",
                                    "Cached MBean " + on + " raised an exception while being notified of attribute caching policy changed",
                                    ex);
                        }
                    }
                }
            } catch (InstanceNotFoundException e){
                // ignore, the mbean has been unregistered
            } catch(Exception e){
                logger.log(Level.FINE, "Error settings caching policies: {0}", e.getMessage());
            }
        }
    }

    /**
     * For each name, the result is -1 when the name is unknown or no modified policies exist
     * (null), 0 for an empty map, and otherwise the map's hashCode widened to long. Without the
     * cascade optimisation, a cascaded name asks its downstream manager.
     */
    public long[] getModifiedAttributeCachingPoliciesHashCodes(ObjectName[] objectNames){
        if (objectNames == null) {
            throw new IllegalArgumentException("Null objectNames");
        }
        long[] codes = new long[objectNames.length];

        synchronized(cachedMBeanInstanceLock){
            for(int i=0; i<objectNames.length; i++){
                int code = -1;
                try{
                    ServerCachedMBeanProxy proxy = getCachedMBeanProxy(objectNames[i]);
                    Map policies;
                    if (!useCascadeOptim){
                        ClientCacheManagerMBean cascadedCCM =
                                ServerCacheManager.getCascadedClientCacheManager(mbeanServer, objectNames[i]);
                        if (cascadedCCM != null){
                            policies = cascadedCCM.getModifiedAttributeCachingPolicies(
                                                    ServerCacheManager.getUncascadedObjectName(objectNames[i]));
                        } else{
                            policies = proxy.getModifiedAttributeCachingPolicies();
                        }
                    }else{
                        policies = proxy.getModifiedAttributeCachingPolicies();
                    }
                    if (policies != null){
                        if (policies.isEmpty()){
                            code = 0;
                        } else{
                            code = policies.hashCode();
                        }
                    }
                } catch(InstanceNotFoundException e){}
                codes[i] = code;
            }
        }
        return codes;
    }

    /**
     * True exactly when preRegister created a toolkit.
     */
    public boolean isPersistent() {
        return persistenceToolkit != null;
    }

    /**
     * Uses the Timer(String) constructor through reflection when it exists. Otherwise it creates a
     * plain timer whose first task renames the timer's own thread.
     */
    static Timer createNamedTimer(final String name) {
        try {
            Constructor ctor = Timer.class.getConstructor(String.class);
            return (Timer) ctor.newInstance(name);
        } catch (Exception e) {
        }

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    Thread.currentThread().setName(name);
                } catch (Exception ignored) {
                }
            }
        }, 0);
        return timer;
    }
}
