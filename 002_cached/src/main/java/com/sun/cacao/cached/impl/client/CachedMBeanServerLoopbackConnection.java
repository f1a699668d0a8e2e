/*
 * Wraps a local MBeanServer in an MBeanServerConnection that pairs two cache managers: a
 * server-side one registered in the given MBeanServer, and a client-side one registered in the
 * loopback MBeanServer that the server-side manager exposes. Reads, queries, attribute access and
 * notification listeners go to that loopback server. MBean creation and unregistration go to the
 * wrapped MBeanServer, and so do isInstanceOf and invoke, except for the client cache manager's
 * name. The constructor must apply the configuration before building the server-side manager, and
 * it activates the task pool only after both managers are registered. cleanUp undoes both
 * registrations and drops the manager references, so the connection must not be used afterwards.
 */
package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.impl.server.ServerCacheManager;
import com.sun.cacao.cached.impl.server.ServerCacheManagerMBean;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * MBeanServerConnection implementation backed by a loopback connection to a local MBeanServer
 * 
 * 
 */
public class CachedMBeanServerLoopbackConnection implements MBeanServerConnection {

    /**
     * CachedMBeanServerConnection is referenced without an import, so it is in this same package,
     * and this class logs to the shared package logger.
     */
    private static Logger logger = Logger.getLogger(CachedMBeanServerConnection.class.getPackage().getName());
    private final static String LOG_CLASS = CachedMBeanServerLoopbackConnection.class.getName();

    // config properties
    private ObjectName[] queryFilterPatterns = null;
    /**
     * Stays null unless a parseable size is configured, and it is passed to ServerCacheManager as
     * is.
     */
    private Integer taskPoolSize = null;
    /**
     * The default survives only when env is null; with a non-null env it is replaced by the
     * hostname entry, which is null when that key is absent.
     */
    private String serverHostName = "localhost";
    private String connectionID = null;
    /**
     * -1 means the factor was not configured or could not be parsed.
     */
    private int attributeTimeToLiveFactor = -1;
    private boolean serverUseSoftRef = false;
    private String serverPersistenceToolkitFactory = null;
    private ObjectName serverPersistenceToolkitClassLoaderObjectName = null;

    /** client cache manager's ObjectName */
    private ObjectName clientCacheManagerON = null;
    /** server cache manager's ObjectName */
    private ObjectName serverCacheManagerON = null;
    /** wrapped MBean server connection */
    private MBeanServerConnection wrappedConnection = null;

    /** server-side CacheManager */
    private ServerCacheManager serverCacheManager = null;
    /** client-side CacheManager */
    private ClientCacheManager clientCacheManager = null;
    /** local MBean server used by clients */
    private MBeanServer serverCache = null;
    /** local MBean server used to register mbeans (WRAPPED) */
    private MBeanServer mbeanServer = null;
    
    /** map of ObjectName strings to MBean class names */
    private Map objectNameToClassName = null;
    /** map of class names to CachedMBeanType instances */
    private Map classNameToCachedMBeanType = null;

    /**
     * Create a loopback connection to the given MBeanServer
     *
     * @param env configuration properties, may be null
     * @param mbs the MBeanServer to connect to
     *
     * @throws IOException if the cache managers cannot be created or registered
     */
    public CachedMBeanServerLoopbackConnection(Map env, MBeanServer mbs) throws IOException {
        // Both maps are handed by reference to the client cache manager, so that manager fills and
        // reads the same instances this connection holds.
        objectNameToClassName = new HashMap();
        classNameToCachedMBeanType = new HashMap();

        try {
            // These are defaults. initConfiguration may later replace serverCacheManagerON, so the
            // names must be set before the configuration is read.
            clientCacheManagerON = new ObjectName("com.sun.cacao.cached:type=ClientCacheManagerMBean");
            serverCacheManagerON = new ObjectName("com.sun.cacao.cached:type=ServerCacheManagerMBean");
        } catch (Exception ex) {
            // The names are fixed literals, so failing here is a programming error and is thrown
            // unchecked rather than as IOException.
            throw new RuntimeException("unable to create cache manager's ObjectName", ex);
        }

        mbeanServer = mbs;
        // wrappedConnection and mbeanServer are the same object; the methods that forward to the
        // "real" server all go through this reference.
        wrappedConnection = mbeanServer;

        // Must run before the ServerCacheManager is built, because the pool size, filter patterns,
        // persistence settings and connection id read here are passed to its constructor.
        initConfiguration(env);
        
        try {
            serverCacheManager = new ServerCacheManager(taskPoolSize, queryFilterPatterns, null, null, serverPersistenceToolkitFactory, serverPersistenceToolkitClassLoaderObjectName, connectionID);
            // Switches the manager into loopback mode before getLoopbackMBeanServer is called
            // below, which hands back the server that clients read from.
            serverCacheManager.setLoopbackServer();
        } catch (Exception ex) {
            logger.logp(Level.WARNING, LOG_CLASS, "<init>", "unable to create server-side cache manager", ex);
            // The underlying exception goes only to the log and is not attached to the
            // IOException.
            throw new IOException("unable to create server-side cache manager");
        }

        serverCache = serverCacheManager.getLoopbackMBeanServer();

        clientCacheManager = new ClientCacheManager();
        clientCacheManager.setServerHostName(serverHostName);
        // The client manager takes the filter patterns from the server manager rather than from
        // the raw configured array, so both managers use the same patterns.
        clientCacheManager.setFilterPatterns(serverCacheManager.getFilterPatterns());
        clientCacheManager.setObjectNameToClassName(objectNameToClassName);
        clientCacheManager.setClassNameToCachedMBeanType(classNameToCachedMBeanType);
        // The server manager object itself is set as the proxy, so client-manager calls reach it
        // directly without any remote connection.
        clientCacheManager.setProxy(serverCacheManager);
        // The statuses are set to ONLINE from the start and the connection date is fixed at
        // construction.
        clientCacheManager.setServerStatus("ONLINE");
        clientCacheManager.setPersistentServerStatus("ONLINE");
        clientCacheManager.setConnectionEstablishedDate(new Date());

        try {
            // The client cache manager lives only in the loopback server, which is why
            // isInstanceOf and invoke send its name there and not to the wrapped server.
            serverCache.registerMBean(clientCacheManager, clientCacheManagerON);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, LOG_CLASS, "<init>", "unable to create client-side cache manager", ex);
            throw new IOException("unable to create client-side cache manager");
        }

        try {
            // Registered under the default name or under the one from the environment, in the
            // wrapped server rather than the loopback one.
            mbeanServer.registerMBean(serverCacheManager, serverCacheManagerON);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, LOG_CLASS, "<init>", "unable to register server-side cache manager", ex);
            throw new IOException("unable to register server-side cache manager");
        }

        // Runs last, so the task pool starts only once both managers are registered; any earlier
        // failure throws before it is reached.
        serverCacheManager.activateTaskPool();
    }

    public ServerCacheManagerMBean getServerCacheManager() {
        return serverCacheManager;
    }

    public ClientCacheManager getClientCacheManager() {
        return clientCacheManager;
    }

    /**
     * configured time to live factor for attribute values, -1 if not set
     */
    protected int getAttributeTimeToLiveFactor() {
        // Example: an environment value of "5" gives 5; a missing or unparseable value leaves -1.
        return attributeTimeToLiveFactor;
    }

    /** deligate */
    public Integer getMBeanCount() throws IOException {
        // The count comes from the loopback server, so it includes the client cache manager
        // registered there.
        return serverCache.getMBeanCount();
    }

    /** deligate */
    public String[] getDomains() throws IOException {
        // Comes from the loopback server, so the cache manager's domain is included alongside the
        // cached MBeans' domains.
        return serverCache.getDomains();
    }
    
    /** deligate */
    public String getDefaultDomain() throws IOException {
        return serverCache.getDefaultDomain();
    }

    /** deligate */
    public void removeNotificationListener(ObjectName name, ObjectName listener)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        serverCache.removeNotificationListener(name, listener);
    }

    /** deligate */
    public void setAttribute(ObjectName name, Attribute attribute)
            throws InstanceNotFoundException, AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException,
            ReflectionException, IOException {
        // Writes go to the loopback server, not to the wrapped MBeanServer.
        serverCache.setAttribute(name, attribute);
    }

    /** deligate */
    public ObjectInstance getObjectInstance(ObjectName name)
            throws InstanceNotFoundException, IOException {

        // Builds the instance from the MBeanInfo's class name instead of asking the server for it.
        // If fetching the info fails for any reason, that failure becomes the cause of an
        // InstanceNotFoundException.
        if(serverCache.isRegistered(name)) {
            try {

                return new ObjectInstance(name, getMBeanInfo(name).getClassName());
            } catch(Exception e) {
                InstanceNotFoundException infe = new InstanceNotFoundException(name.toString());
                infe.initCause(e);
                throw infe;
            }
        } else {
            throw new InstanceNotFoundException(name.toString());
        }
    }

    /** deligate */
    public MBeanInfo getMBeanInfo(ObjectName name)
            throws InstanceNotFoundException, IntrospectionException,
            ReflectionException, IOException {
        return serverCache.getMBeanInfo(name);
    }

    public boolean isRegistered(ObjectName name)
            throws IOException {
        // Answers only from the loopback server; an MBean registered in the wrapped server but
        // absent from the loopback server reports false.
        if(serverCache.isRegistered(name))
            return true;
        else
            return false;
    }

    /** deligate */
    public void unregisterMBean(ObjectName name)
            throws InstanceNotFoundException, MBeanRegistrationException,
            IOException {
        // Unregistration, like creation below, is sent to the wrapped MBeanServer and not to the
        // loopback server.
        wrappedConnection.unregisterMBean(name);
    }

    /** deligate */
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException, InstanceNotFoundException,
            IOException {
        return wrappedConnection.createMBean(className, name, loaderName, params, signature);
    }

    /** deligate */
    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException,
            IOException {
        return wrappedConnection.createMBean(className, name, params, signature);
    }

    /** deligate */
    public Set queryMBeans(ObjectName name, QueryExp query) throws IOException {

        // Built from queryNames plus one MBeanInfo lookup per name. A name whose info cannot be
        // fetched, for example because it was unregistered between the query and the lookup, is
        // silently left out.
        Set resultSet = new HashSet();
        Set nameSet = queryNames(name, query);

        Iterator i = nameSet.iterator();
               while(i.hasNext()){
            try {
                ObjectName on = (ObjectName)i.next();
                resultSet.add(new ObjectInstance(on, getMBeanInfo(on).getClassName()));
            } catch(Exception e) {
            }
        }

        return resultSet;
    }

    /** deligate */
    public Set queryNames(ObjectName name, QueryExp query)
            throws IOException {

        // Queries run against the loopback server, so their results follow its contents, not the
        // wrapped server's.
        return serverCache.queryNames(name, query);
    }

    /** deligate */
    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException,
            InstanceNotFoundException, ReflectionException,
            IOException {
        return serverCache.getAttribute(name, attribute);
    }

    /** deligate */
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
            throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException, InstanceNotFoundException,
            IOException {
        return wrappedConnection.createMBean(className, name, loaderName);
    }

    /** deligate */
    public ObjectInstance createMBean(String className, ObjectName name)
            throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException,
            IOException {
        return wrappedConnection.createMBean(className, name);
    }

    /** deligate */
    public boolean isInstanceOf(ObjectName name, String className)
            throws InstanceNotFoundException, IOException {
        
        // Only the client cache manager's name is answered by the loopback server; every other
        // name goes to the wrapped MBeanServer.
        if(name.equals(clientCacheManagerON)) {
            return  serverCache.isInstanceOf(name, className);
        } else {
            return  wrappedConnection.isInstanceOf(name, className);
        }
    }

    /** deligate */
    public void addNotificationListener(ObjectName name, ObjectName listener,
            NotificationFilter filter,Object handback) throws InstanceNotFoundException, IOException {
        // Listeners are attached in the loopback server, so notifications come from the MBeans
        // registered there.
        serverCache.addNotificationListener(name, listener, filter, handback);
    }

    /** deligate */
    public void addNotificationListener(ObjectName name, NotificationListener listener,
            NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException {
        serverCache.addNotificationListener(name, listener, filter, handback);
    }

    /** deligate */
    public void removeNotificationListener(ObjectName name,  NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        serverCache.removeNotificationListener(name, listener);
    }

    /** deligate */
    public void removeNotificationListener(ObjectName name,  NotificationListener listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        serverCache.removeNotificationListener(name, listener, filter, handback);
    }

    /** deligate */
    public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        serverCache.removeNotificationListener(name, listener, filter, handback);
    }

    /** deligate */
    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException, IOException {
        // Returns whatever list the loopback server reports as actually set.
        return serverCache.setAttributes(name, attributes);
    }

    /** get(n)attributes */
    public AttributeList getAttributes(ObjectName name, String[] attributes)
            throws InstanceNotFoundException, ReflectionException, IOException {

        return serverCache.getAttributes(name, attributes);
    }


    /** invoke */
    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {

        // caching control operations are not forwarded
        if (operationName.equals("cachingStartedBy") || operationName.equals("attributeCachingPoliciesChanged")) {
            // These two operation names return null for any target name, without reaching either
            // server.
            return null;

        } else {

        // Only the client cache manager's name is invoked in the loopback server; every other name
        // is invoked on the wrapped MBeanServer.
        if(name.equals(clientCacheManagerON)) {
            // the client cache manager is registered only in the local cache
            return serverCache.invoke(name, operationName, params, signature);
        } else {
            return wrappedConnection.invoke(name, operationName, params, signature);
        }
        }
    }

    /**
     * @return a new Set of the ObjectName instances of the MBeans registered at the server
     */
    private Set getCachedMBeanNames() {
        // The Set removes duplicates, so two overlapping patterns that both match X still yield X
        // once. A null pattern array queries every name.
        Set mbeans = new HashSet();

        if (queryFilterPatterns != null) {
            for (int i = 0; i < queryFilterPatterns.length; i++)
                mbeans.addAll(serverCache.queryNames(queryFilterPatterns[i], null));
        } else {
            mbeans.addAll(serverCache.queryNames(null, null));
        }

        // The client cache manager is registered in the same loopback server, so it is taken out
        // to leave only cached MBeans.
        mbeans.remove(clientCacheManagerON);

        return mbeans;
    }

    /**
     * shutdown everything
     */
    public void cleanUp() {
        try {
            // Each unregistration has its own try, so a failure is logged at FINE and the next
            // step still runs.
            serverCache.unregisterMBean(clientCacheManagerON);
        } catch (Exception ex) {
            logger.logp(Level.FINE, LOG_CLASS, "cleanUp", "unable to unregister client cache manager from cache", ex);
        }

        try {
            mbeanServer.unregisterMBean(serverCacheManagerON);
        } catch (Exception ex) {
            logger.logp(Level.FINE, LOG_CLASS, "cleanUp", "unable to unregister server cache manager", ex);
        }

        // Once these are null, any method that uses serverCache will fail, so the connection must
        // not be reused after cleanUp.
        serverCache = null;
        serverCacheManager = null;
        clientCacheManager = null;
    }

    /**
     * Does nothing for a null env, which keeps every default. Each key is read on its own, and a
     * value of the wrong type is logged while the field keeps its previous value.
     */
    private void initConfiguration(Map env) {
        if (env != null) {

            try {
                queryFilterPatterns = (ObjectName[]) (ObjectName[]) env.get("com.sun.cacao.cached.filter.patterns");
            } catch (ClassCastException e) {
                logger.logp(Level.FINE, LOG_CLASS, "initConfiguration", "unable to get value for key {0}, value must be of type {1}", new Object[]{"com.sun.cacao.cached.filter.patterns", ObjectName[].class.getName()});
            }

            // Only an explicitly present key can override the default name; a string that is not a
            // valid ObjectName is logged and the default stays.
            if(env.containsKey("com.sun.cacao.cached.server.cache.manager.objectname.string")) {
                try {
                    serverCacheManagerON = new ObjectName((String)env.get("com.sun.cacao.cached.server.cache.manager.objectname.string"));
                } catch (Exception e) {
                    logger.logp(Level.FINE, LOG_CLASS, "initConfiguration", "error getting server cache manager ObjectName from environment, using default}", e);
                }
            }

            try {
                serverHostName = (String) env.get("com.sun.cacao.cached.server.hostname");
            } catch (ClassCastException e) {
                logger.logp(Level.FINE, LOG_CLASS, "initConfiguration", "unable to get value for key {0}, value must be of type {1}", new Object[]{"com.sun.cacao.cached.server.hostname", String.class.getName()});
            }

            try {
                connectionID = (String) env.get("com.sun.cacao.cached.connection.id");
            } catch (ClassCastException e) {
                logger.logp(Level.FINE, LOG_CLASS, "initConfiguration", "unable to get value for key {0}, value must be of type {1}", new Object[]{"com.sun.cacao.cached.connection.id", String.class.getName()});
            }

            Map specialEnv = env;

            try {
                // Any object whose toString parses as an int is accepted. For example, the Integer
                // 8 or the string "8" both give 8, while "eight" is logged and leaves the size
                // null.
                Object value = specialEnv.get("com.sun.cacao.cached.taskpool.size");
                if (value != null)
                    taskPoolSize = new Integer(value.toString());
            } catch (NumberFormatException e) {
                logger.logp(Level.FINE, LOG_CLASS, "initConfiguration", "unable to get value for key {0}, value must be parseable Integer", new Object[]{"com.sun.cacao.cached.taskpool.size"});
            }

            try {
                serverPersistenceToolkitFactory = (String) specialEnv.get("com.sun.cacao.cached.server.persistence.factory");
            } catch (ClassCastException e) {
                logger.logp(Level.FINE, LOG_CLASS, "initConfiguration", "unable to get value for key {0}, value must be of type {1}", new Object[]{"com.sun.cacao.cached.server.persistence.factory", String.class.getName()});
            }

            try {
                serverPersistenceToolkitClassLoaderObjectName = (ObjectName) specialEnv.get("com.sun.cacao.cached.server.persistence.classloader.objectname");
            } catch (ClassCastException e) {
                logger.logp(Level.FINE, LOG_CLASS, "initConfiguration", "unable to get value for key {0}, value must be of type {1}", new Object[]{"com.sun.cacao.cached.server.persistence.classloader.objectname", ObjectName.class.getName()});
            }

            try {
                // Parsed the same way as the pool size. For example, "3" gives 3; anything
                // unparseable leaves -1.
                Object value = specialEnv.get("com.sun.cacao.cached.policy.default.timetolive.factor");
                if (value != null)
                    attributeTimeToLiveFactor = new Integer(value.toString());
            } catch (NumberFormatException e) {
                logger.logp(Level.FINE, LOG_CLASS, "initConfiguration", "unable to get value for key {0}, value must be parseable Integer", new Object[]{"com.sun.cacao.cached.policy.default.timetolive.factor"});
            }

            Object value = specialEnv.get("com.sun.cacao.cached.server.softreference");
            // Boolean's string constructor gives true only for "true" in any letter case; every
            // other string gives false.
            if (value != null)
                serverUseSoftRef = new Boolean(value.toString()).booleanValue();
        }
    }

    /** utility class to measure the time spent in particular regions of code */
    private static class Measure {
        /**
         * Measures elapsed wall-clock time from construction to done().
         */
        private static Logger logger = Logger.getLogger(Measure.class.getPackage().getName());
        private String message;
        private Object[] args;
        private long startTime;
        private Level level = Level.FINER;

        public Measure(String message, Object[] args) {
            this.message = message;
            this.args = args;
            startTime = System.currentTimeMillis();
        }

        public void done() {
            long endTime = System.currentTimeMillis();
            if (logger.isLoggable(level)) {
                // Example: constructed at 1000 ms and done at 1250 ms logs the message with " took
                // 250 ms" appended, and args fill its placeholders. The isLoggable check skips the
                // string building when FINER is off.
                logger.log(level, message + " took " + (endTime - startTime) + " ms", args);
            }

        }
    }
}
