/*
 * A client-side JMX connection that answers cached attribute reads from local mirror MBeans and
 * sends every other call to a remote server. The constructor reads the settings and registers a
 * ClientCacheManager in a private local MBean server. synchronize then finds or creates the
 * server's ServerCacheManager, listens to it, and waits until handleNotification has mirrored each
 * MBean it reports as a ClientCachedMBeanProxy. The three synchronized maps (name to class, class
 * to type, name to mirror) are shared with the client cache manager, and the mirror map is also
 * the monitor that waitForMirrors waits on. The server fields are set only by a successful
 * synchronize and cleared by unsynchronize; cleanUp ends everything.
 */
package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedMBean;
import com.sun.cacao.cached.CachedMBeanType;
import com.sun.cacao.cached.impl.server.ServerCacheManager;
import com.sun.cacao.cached.impl.server.ServerCacheManagerMBean;
import com.sun.cacao.cached.impl.server.TaskPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MBeanServerNotification;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * MBeanServerConnection to a remote server with a local cache. Each MBean the server cache
 * manager reports is mirrored as a ClientCachedMBeanProxy in a local MBean server, which also
 * holds the ClientCacheManager. Reads of cached attributes are served from the mirrors, also while
 * the server is offline; every other call goes to the server.
 */
public class CachedMBeanServerConnection implements MBeanServerConnection, NotificationListener {

    /**
     * Named after the package, so one logger covers the whole client side.
     */
    private static Logger logger = Logger.getLogger(CachedMBeanServerConnection.class.getPackage().getName());
    private final static String LOG_CLASS = CachedMBeanServerConnection.class.getName();

    /** persisted fields that are only loaded when a value is restored */
    static final String[] lazyLoadedFields = new String[] {"value", "exception"};

    // config properties
    private ObjectName[] queryFilterPatterns = null;
    /**
     * Used here in error messages and passed to the client cache manager.
     */
    private String serverHostName = "localhost";
    /**
     * Given to each new mirror; null when not configured.
     */
    private String connectionID = null;
    /**
     * Stays -1 unless a time-to-live factor setting parses as an int.
     */
    private int attributeTimeToLiveFactor = -1;
    /**
     * True only when the setting reads as true, ignoring case.
     */
    private boolean exceptionOnConnectionLoss = false;
    /** wait for mirrors and for each round of type synchronization, in milliseconds */
    private long synchroTimeout = 10000;
    /**
     * Stays null unless the persistence factory setting names a loadable class.
     */
    private CachePersistenceToolkit persistenceToolkit = null;
    /** settings handed to a ServerCacheManager created on the server */
    private final HashMap serverEnv = new HashMap();

    /**
     * Built from the MBean constants in the constructor; the server name can then be overridden by
     * settings.
     */
    private ObjectName clientCacheManagerON = null;
    private ObjectName serverCacheManagerON = null;

    /** the server, null while offline */
    private volatile MBeanServerConnection wrappedConnection = null;
    /** proxy to the ServerCacheManager, null while offline */
    private volatile ServerCacheManagerMBean serverCacheManager = null;
    /**
     * Refreshed from the server on each synchronize.
     */
    private volatile boolean serverSidePersistent = false;

    private final ClientCacheManager clientCacheManager;
    /** local MBean server holding the mirrors and the client cache manager */
    private final MBeanServer serverCache = MBeanServerFactory.newMBeanServer();

    /**
     * Synchronized maps make single calls atomic, but iterating them needs the map's own lock, as
     * mirrorsOf and synchronize take it.
     */
    private final Map objectNameToClassName = Collections.synchronizedMap(new HashMap());
    private final Map classNameToCachedMBeanType = Collections.synchronizedMap(new HashMap());
    /** also the monitor that synchronize waits on for new mirrors */
    private final Map objectNameToClientCachedMBeanProxy = Collections.synchronizedMap(new HashMap());

    /**
     * Started on each synchronize and stopped on each unsynchronize.
     */
    private final CachingPoliciesSynchronization policiesSynchro = new CachingPoliciesSynchronization();
    /**
     * One worker thread, activated in the constructor and terminated only in cleanUp, so later
     * synchronize calls can restart the policy synchronization on it.
     */
    private final TaskPool policiesTaskPool = new TaskPool(1, "cache-policies");

    /**
     * Create the cache, offline until synchronize is called.
     *
     * @param env configuration properties, may be null
     * @throws IOException if the client cache manager cannot be registered
     */
    public CachedMBeanServerConnection(Map env) throws IOException {
        try {
            // Built before initConfiguration, so a setting can replace the server cache manager's
            // name.
            clientCacheManagerON = new ObjectName(ClientCacheManagerMBean.OBJECT_NAME);
            serverCacheManagerON = new ObjectName(ServerCacheManagerMBean.OBJECT_NAME);
        } catch (Exception ex) {
            throw new RuntimeException("unable to create cache manager's ObjectName", ex);
        }
        // A null env becomes an empty map, leaving every default in place.
        initConfiguration(env == null ? new HashMap() : env);

        // The manager gets the same maps this class fills, so it sees the same mirrors.
        clientCacheManager = new ClientCacheManager(this);
        clientCacheManager.setServerHostName(serverHostName);
        clientCacheManager.setFilterPatterns(queryFilterPatterns);
        clientCacheManager.setObjectNameToClassName(objectNameToClassName);
        clientCacheManager.setClassNameToCachedMBeanType(classNameToCachedMBeanType);
        clientCacheManager.setObjectNameToClientCachedMBeanProxy(objectNameToClientCachedMBeanProxy);
        try {
            // A failed registration becomes an IOException, with the cause only logged.
            serverCache.registerMBean(clientCacheManager, clientCacheManagerON);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, LOG_CLASS, "<init>", "unable to create client-side cache manager", ex);
            throw new IOException("unable to create client-side cache manager");
        }
        // Activated only after the registration has succeeded.
        policiesTaskPool.activate();
    }

    private void initConfiguration(Map env) {
        // The string form below is read later, so when both settings are present the string form
        // wins.
        Object value = env.get("com.sun.cacao.cached.manager.objectname");
        if (value instanceof ObjectName) {
            serverCacheManagerON = (ObjectName) value;
        }
        // Each setting is read on its own: one of the wrong type keeps only its own default.
        try {
            value = env.get("com.sun.cacao.cached.server.cache.manager.objectname.string");
            if (value != null)
                serverCacheManagerON = new ObjectName((String) value);
        } catch (Exception e) {
            invalidSetting("com.sun.cacao.cached.server.cache.manager.objectname.string", e);
        }
        try {
            // A value that is not an ObjectName[] throws ClassCastException, which is caught, and
            // the patterns stay null.
            queryFilterPatterns = (ObjectName[]) env.get("com.sun.cacao.cached.filter.patterns");
        } catch (Exception e) {
            invalidSetting("com.sun.cacao.cached.filter.patterns", e);
        }
        try {
            value = env.get("com.sun.cacao.cached.server.hostname");
            if (value != null)
                serverHostName = (String) value;
        } catch (Exception e) {
            invalidSetting("com.sun.cacao.cached.server.hostname", e);
        }
        try {
            connectionID = (String) env.get("com.sun.cacao.cached.connection.id");
        } catch (Exception e) {
            invalidSetting("com.sun.cacao.cached.connection.id", e);
        }
        try {
            value = env.get("com.sun.cacao.cached.policy.default.timetolive.factor");
            // Parsed from toString, so both 3 and "3" give 3, while "abc" logs and keeps -1.
            if (value != null)
                attributeTimeToLiveFactor = Integer.parseInt(value.toString());
        } catch (Exception e) {
            invalidSetting("com.sun.cacao.cached.policy.default.timetolive.factor", e);
        }
        try {
            value = env.get("com.sun.cacao.cached.type.synchro.timeout");
            if (value != null)
                synchroTimeout = Long.parseLong(value.toString());
        } catch (Exception e) {
            invalidSetting("com.sun.cacao.cached.type.synchro.timeout", e);
        }
        try {
            // Names a class whose static no-argument getInstance returns the toolkit, called by
            // reflection.
            value = env.get("com.sun.cacao.cached.client.persistence.factory");
            if (value != null)
                persistenceToolkit = (CachePersistenceToolkit)
                    Class.forName((String) value).getMethod("getInstance").invoke(null);
        } catch (Exception e) {
            invalidSetting("com.sun.cacao.cached.client.persistence.factory", e);
        }
        // An absent key gives the string "null", which reads as false; Boolean.TRUE and "TRUE"
        // both give true.
        exceptionOnConnectionLoss = "true".equalsIgnoreCase(
            String.valueOf(env.get("com.sun.cacao.cached.exception.on.connection.loss")));
        // The caller's own cache settings, as copied by ClientProvider, also configure a server
        // cache manager created by this client.
        Object settings = env.get("com.sun.cacao.cached.connector");
        for (Iterator i = ((settings instanceof Map) ? (Map) settings : env).entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (String.valueOf(e.getKey()).startsWith("com.sun.cacao.cached."))
                serverEnv.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Logged at FINE only, so a bad setting goes by quietly at the default level.
     */
    private static void invalidSetting(String key, Exception e) {
        logger.logp(Level.FINE, LOG_CLASS, "initConfiguration", "invalid cached connection setting " + key + ", default kept", e);
    }

    /**
     * Bring the cache in line with the server: find or create its ServerCacheManager, listen to
     * it, mirror what it caches, then go ONLINE and start the policy and type synchronizations.
     *
     * @param mbsc connection to the server
     * @throws IOException if the server cannot be reached or refuses
     */
    public void synchronize(MBeanServerConnection mbsc) throws IOException {
        // True while the listener is registered but synchronization has not finished, so that
        // finally removes it only on failure.
        boolean listening = false;
        try {
            if (!mbsc.isRegistered(serverCacheManagerON)) {
                try {
                    // Creates the manager only when it is absent, passing the collected settings
                    // as its Map constructor argument.
                    mbsc.createMBean(ServerCacheManager.class.getName(), serverCacheManagerON,
                                     new Object[] {serverEnv}, new String[] {Map.class.getName()});
                } catch (InstanceAlreadyExistsException e) {
                    // created meanwhile by another client
                }
            }
            // The proxy also broadcasts notifications, since the last argument is true.
            ServerCacheManagerMBean scm = (ServerCacheManagerMBean)
                MBeanServerInvocationHandler.newProxyInstance(mbsc, serverCacheManagerON,
                                                              ServerCacheManagerMBean.class, true);
            scm.activateTaskPool();
            // Added before syncWithTimestamps, so the registration notifications that call
            // triggers are not missed.
            mbsc.addNotificationListener(serverCacheManagerON, this, null, null);
            listening = true;

            // For each mirror, the newest refresh time it holds, so the server sends only newer values.
            ObjectName[] names;
            long[] timeStamps;
            // Snapshot taken under the map lock. A mirror whose attributes carry stamps 100 and
            // 250 sends 250, and one with no cached attribute sends -1.
            synchronized (objectNameToClientCachedMBeanProxy) {
                names = (ObjectName[]) objectNameToClientCachedMBeanProxy.keySet().toArray(new ObjectName[0]);
                timeStamps = new long[names.length];
                for (int i = 0; i < names.length; i++) {
                    timeStamps[i] = -1;
                    ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy) objectNameToClientCachedMBeanProxy.get(names[i]);
                    for (Iterator j = proxy.toCachedMBean().getCachedAttributes().values().iterator(); j.hasNext();) {
                        timeStamps[i] = Math.max(timeStamps[i], ((CachedAttribute) j.next()).getTimeStamp());
                    }
                }
            }
            // The server answers with the instances it will announce; the caller waits here until
            // they are mirrored or the timeout passes.
            ObjectInstance[] instances = scm.syncWithTimestamps(names, timeStamps);
            waitForMirrors(instances);

            // The offset is the server time minus the midpoint of the request. With before 1000,
            // after 1040 and server 5020, the offset is 5020 - 1020 = 4000.
            long before = System.currentTimeMillis();
            Date serverTime = scm.getServerTime();
            clientCacheManager.setServerTimeOffset(
                serverTime.getTime() - (before + System.currentTimeMillis()) / 2);
            // The connection is published only now, after the mirrors are in place; until then
            // server() keeps throwing IOException.
            serverSidePersistent = scm.isPersistent();
            wrappedConnection = mbsc;
            serverCacheManager = scm;
            clientCacheManager.setProxy(scm);
            clientCacheManager.setConnectionEstablishedDate(new Date());
            clientCacheManager.setServerStatus(ClientCacheManagerMBean.ONLINE);

            // Restarts the policy synchronization and queues every current mirror for it.
            policiesSynchro.start(this, policiesTaskPool);
            policiesSynchro.queueSynchronize((ObjectName[])
                objectNameToClientCachedMBeanProxy.keySet().toArray(new ObjectName[0]));
            // Runs in the calling thread, on a snapshot of the known types, bounded by the
            // synchronization timeout.
            new CachedMBeanTypeSynchronization(mbsc, serverCacheManagerON, this,
                new HashSet(classNameToCachedMBeanType.values()), synchroTimeout).run();
            // Success: the listener stays registered for the life of this synchronization.
            listening = false;
        } catch (IOException e) {
            // IOException passes through as is; any other failure is wrapped with its cause.
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException("unable to synchronize with " + serverHostName);
            ioe.initCause(e);
            throw ioe;
        } finally {
            if (listening) {
                try {
                    mbsc.removeNotificationListener(serverCacheManagerON, this);
                } catch (Exception ex) {
                    logger.logp(Level.FINE, LOG_CLASS, "synchronize", "unable to remove listener from server cache manager", ex);
                }
            }
        }
    }

    /**
     * The server sends the registrations of the instances it returned by notification; wait until
     * each one is mirrored or the synchronization timeout has passed. The delegate of the server's
     * cache is listed but never sent.
     */
    private void waitForMirrors(ObjectInstance[] instances) throws InterruptedException {
        // One deadline covers all instances, not one each.
        long end = System.currentTimeMillis() + synchroTimeout;
        synchronized (objectNameToClientCachedMBeanProxy) {
            for (int i = 0; i < instances.length; i++) {
                // wait releases the lock, so addMirror can insert and notifyAll. When time runs
                // out, the method logs and returns without error, and synchronize goes on with
                // whatever mirrors exist.
                while (!objectNameToClientCachedMBeanProxy.containsKey(instances[i].getObjectName())
                       && !MBeanServerDelegate.DELEGATE_NAME.equals(instances[i].getObjectName())) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        logger.logp(Level.FINE, LOG_CLASS, "synchronize", "timeout waiting for {0}",
                                    instances[i].getObjectName());
                        return;
                    }
                    objectNameToClientCachedMBeanProxy.wait(left);
                }
            }
        }
    }

    /**
     * Stop following the server. The mirrors keep serving their cached values unless clearCache
     * is set.
     */
    public void unsynchronize(boolean clearCache) {
        // The connection fields are cleared first, so calls made from now on get IOException from
        // server().
        MBeanServerConnection mbsc = wrappedConnection;
        wrappedConnection = null;
        serverCacheManager = null;
        clientCacheManager.setProxy(null);
        policiesSynchro.terminate();
        if (mbsc != null) {
            try {
                // Failure is only logged, which covers a server that is already unreachable.
                mbsc.removeNotificationListener(serverCacheManagerON, this);
            } catch (Exception ex) {
                logger.logp(Level.FINE, LOG_CLASS, "unsynchronize", "unable to remove listener from server cache manager", ex);
            }
        }
        if (clearCache) {
            // Works on a copy of the keys, because removeMirror changes the map.
            ObjectName[] names = (ObjectName[]) objectNameToClientCachedMBeanProxy.keySet().toArray(new ObjectName[0]);
            for (int i = 0; i < names.length; i++) {
                removeMirror(names[i]);
            }
        }
    }

    /**
     * shutdown everything
     */
    public void cleanUp() {
        // Mirrors go first, then the worker thread, then the client cache manager.
        unsynchronize(true);
        policiesTaskPool.terminate();
        try {
            serverCache.unregisterMBean(clientCacheManagerON);
        } catch (Exception ex) {
            logger.logp(Level.FINE, LOG_CLASS, "cleanUp", "unable to unregister client cache manager from cache", ex);
        }
    }

    /**
     * Follows the server cache manager: registrations and unregistrations of cached MBeans, and
     * the notifications of each cached MBean, which go to its mirror.
     */
    public void handleNotification(Notification notification, Object handback) {
        // Registration data is an array of the CachedMBean and its type, where the type may be
        // null. Unregistrations carry the name as MBeanServerNotification. Other notifications
        // whose source is a name go to that mirror, and those from unknown sources are dropped.
        String type = notification.getType();
        if ("cached.JMX.mbean.registered".equals(type)) {
            Object[] data = (Object[]) notification.getUserData();
            addMirror((CachedMBean) data[0], (CachedMBeanType) data[1]);
        } else if ("cached.JMX.mbean.unregistered".equals(type)) {
            removeMirror(((MBeanServerNotification) notification).getMBeanName());
        } else if (notification.getSource() instanceof ObjectName) {
            ClientCachedMBeanProxy proxy = getProxy((ObjectName) notification.getSource());
            if (proxy != null)
                proxy.forwardNotification(notification, handback);
        }
    }

    private void addMirror(CachedMBean cachedMBean, CachedMBeanType type) {
        ObjectName name = cachedMBean.getObjectName();
        // A synchronization sends each type only with the first MBean of its class.
        if (type == null)
            type = (CachedMBeanType) classNameToCachedMBeanType.get(cachedMBean.getClassName());
        // With no type known, no mirror is made, so a later waitForMirrors waits on this name
        // until the timeout.
        if (type == null) {
            logger.logp(Level.FINE, LOG_CLASS, "addMirror", "no type known for {0}", name);
            return;
        }
        // The type is recorded for its class, so later MBeans of that class can arrive without
        // one.
        classNameToCachedMBeanType.put(type.getClassName(), type);
        objectNameToClassName.put(name, type.getClassName());
        ClientCachedMBeanProxy proxy = getProxy(name);
        boolean isNew = (proxy == null);
        // An existing mirror is updated in place and not registered again.
        if (isNew) {
            proxy = new ClientCachedMBeanProxy(connectionID, this);
            proxy.setObjectName(name);
            proxy.setClientCacheManagerMBean(clientCacheManager);
            proxy.setPersistenceToolkit(persistenceToolkit);
        }
        proxy.setMBeanInfo(type.getMBeanInfo());
        proxy.setDefaultCachingPolicies(type.getAttributeCachingPolicies());
        proxy.setCachedMBean(cachedMBean);
        if (isNew) {
            try {
                // If registration fails, the method returns before the map entry is added, so no
                // mirror is recorded for this name.
                serverCache.registerMBean(proxy, name);
            } catch (Exception ex) {
                logger.logp(Level.FINE, LOG_CLASS, "addMirror", "unable to register " + name + " in cache", ex);
                return;
            }
            // Put and notifyAll under the lock wake waitForMirrors.
            synchronized (objectNameToClientCachedMBeanProxy) {
                objectNameToClientCachedMBeanProxy.put(name, proxy);
                objectNameToClientCachedMBeanProxy.notifyAll();
            }
        }
    }

    private void removeMirror(ObjectName name) {
        // The class mapping and any queued policy change are dropped even when no mirror exists.
        objectNameToClassName.remove(name);
        policiesSynchro.removeCachingPolicyChange(name);
        // Unregisters from the local server only when a mirror was actually in the map.
        if (objectNameToClientCachedMBeanProxy.remove(name) != null) {
            try {
                serverCache.unregisterMBean(name);
            } catch (Exception ex) {
                logger.logp(Level.FINE, LOG_CLASS, "removeMirror", "unable to unregister " + name + " from cache", ex);
            }
        }
    }

    /**
     * Apply a type the server changed to the mirrors of that class.
     */
    void updateCachedMBeanType(CachedMBeanType type) {
        // Recorded first, so mirrors added later also get the new type.
        classNameToCachedMBeanType.put(type.getClassName(), type);
        for (Iterator i = mirrorsOf(type.getClassName()).iterator(); i.hasNext();) {
            ClientCachedMBeanProxy proxy = getProxy((ObjectName) i.next());
            if (proxy != null) {
                proxy.setMBeanInfo(type.getMBeanInfo());
                proxy.setDefaultCachingPolicies(type.getAttributeCachingPolicies());
            }
        }
    }

    /**
     * Forget a type the server no longer knows, and with unregister its mirrors too.
     */
    void removeCachedMBeanType(String className, boolean unregister) {
        classNameToCachedMBeanType.remove(className);
        if (unregister) {
            for (Iterator i = mirrorsOf(className).iterator(); i.hasNext();) {
                removeMirror((ObjectName) i.next());
            }
        }
    }

    /**
     * Returns a copy, so callers can remove mirrors while going through the names.
     */
    private List mirrorsOf(String className) {
        List names = new ArrayList();
        // Iterating a synchronized map requires holding its own lock.
        synchronized (objectNameToClassName) {
            for (Iterator i = objectNameToClassName.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (className.equals(e.getValue()))
                    names.add(e.getKey());
            }
        }
        return names;
    }

    private ClientCachedMBeanProxy getProxy(ObjectName name) {
        return (ClientCachedMBeanProxy) objectNameToClientCachedMBeanProxy.get(name);
    }

    public ClientCacheManager getClientCacheManager() {
        return clientCacheManager;
    }

    /**
     * @return proxy to the server cache manager, null while offline
     */
    public ServerCacheManagerMBean getServerCacheManager() {
        return serverCacheManager;
    }

    public String getConnectionID() {
        return connectionID;
    }

    public CachePersistenceToolkit getPersistenceToolkit() {
        return persistenceToolkit;
    }

    /**
     * configured time to live factor for attribute values, -1 if not set
     */
    int getAttributeTimeToLiveFactor() {
        return attributeTimeToLiveFactor;
    }

    /**
     * @return milliseconds to add to a server time stamp to get client time
     */
    long getTimeOffset() {
        // The negated server offset: an offset of 4000 gives -4000, so a server stamp of 9000 maps
        // to client time 5000.
        return -clientCacheManager.getServerTimeOffset();
    }

    boolean isExceptionOnConnectionLossEnabled() {
        return exceptionOnConnectionLoss;
    }

    boolean isServerSidePersistent() {
        return serverSidePersistent;
    }

    void queueCachingPolicyChange(ObjectName name, AttributeCachingPolicyMap policies, boolean synchro) {
        policiesSynchro.queueCachingPolicyChange(name, policies, synchro);
    }

    int getCachingPoliciesSynchroQueueSize() {
        return policiesSynchro.getChangeQueueSize();
    }

    /** the server, or IOException while offline */
    private MBeanServerConnection server() throws IOException {
        // Read once, so the null check and the return use the same value even if unsynchronize
        // runs meanwhile.
        MBeanServerConnection mbsc = wrappedConnection;
        if (mbsc == null)
            throw new IOException("unable to connect to server " + serverHostName);
        return mbsc;
    }

    /** true when the attribute is read from the local cache */
    private boolean isCached(ObjectName name, String attribute) {
        // Every attribute of the client cache manager is local; otherwise only attributes that a
        // mirror reports as cached are.
        if (name.equals(clientCacheManagerON))
            return true;
        ClientCachedMBeanProxy proxy = getProxy(name);
        return proxy != null && proxy.isAttributeCached(attribute);
    }

    /** the local cache answers for the client cache manager and the mirrors */
    private MBeanServerConnection target(ObjectName name) throws IOException {
        // Any name in the local server, that is a mirror or the client cache manager, is answered
        // locally; other names go to the server, which throws IOException while offline.
        return serverCache.isRegistered(name) ? serverCache : server();
    }

    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException,
            InstanceNotFoundException, ReflectionException, IOException {
        // Cached reads work while offline; uncached reads throw IOException then.
        if (isCached(name, attribute))
            return serverCache.getAttribute(name, attribute);
        return server().getAttribute(name, attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes)
            throws InstanceNotFoundException, ReflectionException, IOException {
        // For example, with A cached and B not, A is read locally and B from the server. Cached
        // values come first in the result, so its order can differ from the request, and while
        // offline any uncached name makes the whole call fail.
        List cached = new ArrayList();
        List other = new ArrayList();
        for (int i = 0; i < attributes.length; i++) {
            (isCached(name, attributes[i]) ? cached : other).add(attributes[i]);
        }
        AttributeList result = new AttributeList();
        if (!cached.isEmpty())
            result.addAll(serverCache.getAttributes(name, (String[]) cached.toArray(new String[0])));
        if (!other.isEmpty())
            result.addAll(server().getAttributes(name, (String[]) other.toArray(new String[0])));
        return result;
    }

    public void setAttribute(ObjectName name, Attribute attribute)
            throws InstanceNotFoundException, AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException,
            ReflectionException, IOException {
        // A cached attribute is set on the mirror, not on the server.
        if (isCached(name, attribute.getName()))
            serverCache.setAttribute(name, attribute);
        else
            server().setAttribute(name, attribute);
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException, IOException {
        // Split like getAttributes, and cached results come first in the returned list.
        AttributeList cached = new AttributeList();
        AttributeList other = new AttributeList();
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            (isCached(name, attribute.getName()) ? cached : other).add(attribute);
        }
        AttributeList result = new AttributeList();
        if (!cached.isEmpty())
            result.addAll(serverCache.setAttributes(name, cached));
        if (!other.isEmpty())
            result.addAll(server().setAttributes(name, other));
        return result;
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
            throws InstanceNotFoundException, IntrospectionException,
            ReflectionException, IOException {
        return target(name).getMBeanInfo(name);
    }

    /**
     * A mirror reports the class of the server's MBean, not its own.
     */
    public ObjectInstance getObjectInstance(ObjectName name)
            throws InstanceNotFoundException, IOException {
        // Mirrors answer with the class from their MBeanInfo, without a server call.
        ClientCachedMBeanProxy proxy = getProxy(name);
        if (proxy != null)
            return new ObjectInstance(name, proxy.getMBeanInfo().getClassName());
        return target(name).getObjectInstance(name);
    }

    public Set queryMBeans(ObjectName name, QueryExp query) throws IOException {
        // Built from queryNames, so only locally known names appear; a name unregistered in
        // between is skipped.
        Set result = new HashSet();
        for (Iterator i = queryNames(name, query).iterator(); i.hasNext();) {
            try {
                result.add(getObjectInstance((ObjectName) i.next()));
            } catch (InstanceNotFoundException e) {
                // unregistered meanwhile
            }
        }
        return result;
    }

    public Set queryNames(ObjectName name, QueryExp query) throws IOException {
        // This and the next calls answer from the local server only, so they see the mirrors, the
        // client cache manager and the local delegate, and never MBeans that are not mirrored.
        return serverCache.queryNames(name, query);
    }

    public boolean isRegistered(ObjectName name) throws IOException {
        return serverCache.isRegistered(name);
    }

    public Integer getMBeanCount() throws IOException {
        return serverCache.getMBeanCount();
    }

    public String[] getDomains() throws IOException {
        return serverCache.getDomains();
    }

    public String getDefaultDomain() throws IOException {
        return serverCache.getDefaultDomain();
    }

    public boolean isInstanceOf(ObjectName name, String className)
            throws InstanceNotFoundException, IOException {
        // Only the client cache manager is checked locally; mirrors are checked on the server.
        if (name.equals(clientCacheManagerON))
            return serverCache.isInstanceOf(name, className);
        return server().isInstanceOf(name, className);
    }

    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        // Operations on mirrors go to the server; only the client cache manager's operations run
        // locally.
        if (name.equals(clientCacheManagerON))
            return serverCache.invoke(name, operationName, params, signature);
        return server().invoke(name, operationName, params, signature);
    }

    public ObjectInstance createMBean(String className, ObjectName name)
            throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException, IOException {
        // Creation always goes to the server; a new mirror appears only through
        // handleNotification.
        return server().createMBean(className, name);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
            throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException, InstanceNotFoundException, IOException {
        return server().createMBean(className, name, loaderName);
    }

    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException, IOException {
        return server().createMBean(className, name, params, signature);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName,
                                      Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException, InstanceNotFoundException, IOException {
        return server().createMBean(className, name, loaderName, params, signature);
    }

    public void unregisterMBean(ObjectName name)
            throws InstanceNotFoundException, MBeanRegistrationException, IOException {
        // The local mirror is removed only through handleNotification, not here.
        server().unregisterMBean(name);
    }

    public void addNotificationListener(ObjectName name, NotificationListener listener,
            NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException {
        // A listener on a mirror registers with the local mirror, which handleNotification feeds
        // with the server's notifications for that name.
        target(name).addNotificationListener(name, listener, filter, handback);
    }

    public void addNotificationListener(ObjectName name, ObjectName listener,
            NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException {
        target(name).addNotificationListener(name, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        target(name).removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener,
            NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        target(name).removeNotificationListener(name, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        target(name).removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener,
            NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        target(name).removeNotificationListener(name, listener, filter, handback);
    }
}
