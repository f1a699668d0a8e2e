package com.sun.cacao.cached;

/**
 * Property keys for the cached connector. The trailing comments give each value's expected Java
 * type: keys marked String take "true"/"false" or numbers as text, while keys marked Integer
 * expect an Integer object.
 */
public class CachedConnectorConfiguration
{
    public static final String CACHED_CONNECTOR_NOTIF = "com.sun.cacao.cached.notification.forwarded"; // String : "true" or "false"
    public static final String CACHED_CONNECTOR = "com.sun.cacao.cached.connector"; // String : see CachedConnectorFactory

    public static final String SERVER_CACHE_MANAGER_OBJECTNAME_STRING = "com.sun.cacao.cached.server.cache.manager.objectname.string"; // String : connect-string of server CacheManager ObjectName

    public static final String RECONNECT_INTERVAL = "com.sun.cacao.cached.reconnect.interval"; // String : reconnect interval in milliseconds
    /**
     * Integer, not String, unlike RECONNECT_INTERVAL above.
     */
    public static final String RECONNECT_TASK_POOL_SIZE = "com.sun.cacao.cached.reconnect.taskpool.size"; // Integer : size of task pool for reconnect operations
    public static final String ASYNCHRONOUS_INIT = "com.sun.cacao.cached.init.asynchronous"; // String : "true" or "false"
    public static final String DISCONNECTED_INIT = "com.sun.cacao.cached.init.disconnected"; // String : "true" or "false"

    public static final String FILTER_PATTERNS = "com.sun.cacao.cached.filter.patterns"; // String : filter patterns in comma-separated form

    public static final String CACHE_MANAGER_OBJECT_NAME = "com.sun.cacao.cached.manager.objectname"; // String : objectname string representing the CacheManager ObjectName to be registered in the cacao registry

    /**
     * Example: a factor of 3 with a refresh interval of 10 gives a time-to-live of 30, in the
     * refresh interval's unit.
     */
    public static final String DEFAULT_TIME_TO_LIVE_FACTOR = "com.sun.cacao.cached.policy.default.timetolive.factor"; // String: coefficient number: time-to-live = factor * refresh-interval

    public static final String DEFAULT_REFRESH_INTERVAL = "com.sun.cacao.cached.policy.default.refresh";

    public static final String USE_SYNCHRONIZE_WITHOUT_TIMESTAMPS = "com.sun.cacao.cached.synchronize.without.timestamps"; // "true" or "false"

    /**
     * Selects the ObjectMarshaller that CachedAttribute and CachedMBean use to encode values and
     * exceptions as strings in CompositeData.
     */
    public static final String OBJECT_MARSHALLER_IMPLEMENTATION = "com.sun.cacao.cached.marshaller.implementation"; // String : "plain" or "jaxb"
    
    // classloader for object marshaller: it can either be same as
    // the classloader of the CachedToolkitImpl, or can be the
    // classloader of some Mbean that resides on the server
    public static final String OBJECT_MARSHALLER_CLASSLOADER = "com.sun.cacao.cached.marshaller.classloader"; // String : "file" for same as the CachedToolkit, "objectname" if classloader of some Mbean on the server

    public static final String OBJECT_MARSHALLER_CLASSLOADER_OBJECTNAME = "com.sun.cacao.cached.marshaller.classloader.objectname"; // String : objectname string representing the Mbean whose classloader should be used for the object marshaller

    public static final String SERVER_PERSISTENCE_TOOLKIT_FACTORY = "com.sun.cacao.cached.server.persistence.factory";                // String : "com.sun.cacao.cached.ext.persistence.CachedPersistenceToolkitFactoryImpl" if persistence is enabled on the server
    public static final String SERVER_PERSISTENCE_TOOLKIT_CLASSLOADER_OBJECTNAME = "com.sun.cacao.cached.server.persistence.classloader.objectname"; // String: objectname string representing the Mbean whose classloader should be used for PersistenceToolkit

    public static final String CLIENT_PERSISTENCE_TOOLKIT_FACTORY = "com.sun.cacao.cached.client.persistence.factory"; // "com.sun.cacao.cached.ext.persistence.CachedClientPersistenceFactoryImpl"
    public static final String CLIENT_PERSISTENCE_TOOLKIT_CLASSLOADER = "com.sun.cacao.cached.client.persistence.classloader"; // String : "file". This will set up a classloader based on the jar file

    public static final String SERVER_HOST_NAME = "com.sun.cacao.cached.server.hostname"; // String: FQDN without protocol and without port

    public static final String CONNECTION_ID = "com.sun.cacao.cached.connection.id";

    public static final String TASK_POOL_SIZE = "com.sun.cacao.cached.taskpool.size"; // Integer: size of pool of tasks for server-side MBean attribute monitor
    /**
     * Unlike the other keys, this one has no com.sun.cacao prefix, so it must be used exactly as
     * written.
     */
    public static final String PSEUDO_TASK_POOL_SIZE = "pseudo.cached.taskpool.size"; // Integer: size of pool of tasks for server-side pseudo MBean attribute monitor

    public static final String CLIENT_NOTIFICATION_TASK_POOL_SIZE = "com.sun.cacao.cached.client.notification.taskpool.size"; // Integer: size of pool of tasks for client notifications
    public static final String CLIENT_NOTIFICATION_TASK_POOL_SHARED = "com.sun.cacao.cached.client.notification.taskpool.shared"; // String. "true" or "false"

    public static final String UNREGISTER_ON_CONNECTION_LOSS = "com.sun.cacao.cached.unregister.on.connection.loss";

    public static final String CLIENT_ENABLE_SOFT_REFERENCE = "com.sun.cacao.cached.client.softreference";
    public static final String SERVER_ENABLE_SOFT_REFERENCE = "com.sun.cacao.cached.server.softreference";
    public static final String CACHED_MBEAN_TYPE_SYNCHRO_TIMEOUT = "com.sun.cacao.cached.type.synchro.timeout"; // number of milliseconds for each round of type synchronization
    public static final String CACHED_ENABLE_MISSING_MBEAN_TYPE_SYNCHRO = "com.sun.cacao.cached.missing.type.synchro";
    public static final String AUTOMATIC_CACHING_POLICIES_SYNCHRO = "com.sun.cacao.cached.automatic.caching.policies.synchro";
    public static final String PERSISTENT_STATUS_TIME_TO_LIVE_FACTOR = "com.sun.cacao.cached.persistent.status.timetolive.factor";
    public static final String USE_EXCEPTION_ON_CONNECTION_LOSS = "com.sun.cacao.cached.exception.on.connection.loss";
    public static final String USE_DOUBLE_CASCADING_OPTIM = "com.sun.cacao.cached.double.cascading.optim";
}
