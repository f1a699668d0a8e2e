package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.AttributeCachingPolicy;
import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.AttributeNotInitializedException;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedAttributeDataObject;
import com.sun.cacao.cached.CachedMBean;
import com.sun.cacao.cached.CanonicalObjectCache;
import com.sun.cacao.cached.ClientCacheManagerMBean;
import com.sun.cacao.cached.impl.CachedMBeanData;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Gauge;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 * This class is a Dynamic MBean that acts like a proxy for MBeans whose
 * attribute values are cached by the server. It refreshes the cached values
 * with scheduled refresh tasks and with help of the
 * {@code javax.management.NotificationListener} for attribute change
 * notifications emitted by the real MBean.
 */
public class ServerCachedMBeanProxy extends NotificationBroadcasterSupport
    implements DynamicMBean,  MBeanRegistration, NotificationListener,
               CachedMBeanData.CachedMBeanDataContext {

    private static Logger logger = Logger.getLogger(
            ServerCachedMBeanProxy.class.getPackage().getName());
    private static final String LOG_CLASS =
            ServerCachedMBeanProxy.class.getName();
    /**
     * One generator shared by all proxies for scheduling jitter.
     */
    private static final Random random = new Random();
    /**
     * Fields from {@link CachedAttributeDataObject} that must always received
     */
    protected static final String [] nonLazyLoadedFields =
        new String[] {
        "handback",
        "objectName",
        "attribute",
        "lastRefresh",
        "type"
    };

    /**
     * Fields from {@link CachedAttributeDataObject} that can be lazy
     * loaded fields for performance reasons.
     */
    protected static final String [] lazyLoadedFields =
        new String[] {
        "value",
        "exception"
    };

    // tracing
    private static Gauge driverAccessTimeGauge;
    private static Gauge loadTimeGauge;
    private static Gauge storeTimeGauge;
    private static Gauge deleteTimeGauge;
    private static Counter notifAttrChgCounter;
    private static Counter notifAttrChgForcedCounter;
    private static Counter notifAttrChgFwdCounter;
    private static Counter notifOtherFwdCounter;
    private static Counter notifCachPolChgFwdCounter;
    private static Counter notifMBeanInfoChgFwdCounterPlaceholder;
    private static Gauge loadAttributeTimeGauge;


    // name of the proxied MBean
    private ObjectName objectName = null;
    // cached attributes data
    private CachedMBeanData cachedMBeanData = null;
    // MBeanInfo of the proxied MBean
    private MBeanInfo mbeanInfo = null;
    // caching policies per attribute
    private Map attributeCachingPolicies = null;
    // keep a handle to the real MBS
    private MBeanServer mbeanServer = null;
    // persistence engine
    private CachePersistenceToolkit persistenceToolkit = null;
    // the unique client connection ID
    private String connectionID = null;

    // a list of init attributes
    private final Set initTasks;
    // task for refresh of attributes
    private final Set refreshTasks;
    // scheduler
    private Timer scheduler = null;
    // task pool
    private TaskPool taskPool = null;
    // Lock object
    private final Object cacheUpdateLock = new Object();
    // Lock to make sure notification sequence numbers match event order
    private final Object notifLock = new Object();
    // Current sequence number.
    private long seqNumber = 0;
    // flag to indicates if the loop back management proxy is cached
    // this will change the jmx semantics for notification as we need
    // to forward the event emited by the real mbean.
    private boolean cachedLoopbackMBean = false;
    // persited data for all attributes (optimisation)
    private Map persitedAttributes = null;
    // global flag to control use of soft references
    private boolean useSoftReference = false;
    // default caching policies
    private final Map defaultCachingPolicies;

    // in case of cascaded cache scenario.
    // this field will just be used to get back the values of this MBean.
    private ClientCacheManagerMBean cascadedCCM = null;

    // static initializer
    static {
        Statistics ins = Statistics.getInstance();
        driverAccessTimeGauge = ins.createGauge(
                "cached.server.MBeanProxy.driverAccessTime");
        loadTimeGauge = ins.createGauge(
            "cached.server.MBeanProxy.loadFromStorage");
        storeTimeGauge = ins.createGauge(
            "cached.server.MBeanProxy.storeToStorage");
        deleteTimeGauge = ins.createGauge(
            "cached.server.MBeanProxy.deleteFromStorage");
        notifAttrChgCounter = ins.createCounter(
            "cached.server.MBeanProxy.attrChangedNotification", false);
        notifAttrChgForcedCounter = ins.createCounter(
            "cached.server.MBeanProxy.attrChangedForcedNotification", false);
        notifAttrChgFwdCounter = ins.createCounter(
            "cached.server.MBeanProxy.attrChangedForwardNotification", false);
        notifOtherFwdCounter = ins.createCounter(
            "cached.server.MBeanProxy.otherForwardNotification", false);
        notifCachPolChgFwdCounter = ins.createCounter(
            "cached.server.MBeanProxy." +
            "cachingPoliciesChangedForwardNotification", false);
        notifMBeanInfoChgFwdCounterPlaceholder = ins.createCounter(
            "cached.server.MBeanProxy.mbeanInfoChangedForwardNotification",
            false);
        loadAttributeTimeGauge = ins.createGauge(
            "cached.server.MBeanProxy.loadAttributeTime");
    }

    /**
     * Constructor
     * @param objectName The Object Name of the proxied MBean
     * @param attributeCachingPolicies The initial configuration of caching
     * rules.
     * @param mbeanServer The real MBeanServer offering the cached
     * MBean that we will operate on.
     * @param scheduler The timer that will be used to schedule message
     * to the client.
     * @param taskPool The shared task pool that will be used to
     * post message to the client cache.
     * @param persistenceToolkit The persistence toolkit to load and
     * store data
     * @param connectionID The id of the current cache client.
     * @param persitedAttributes The attribute values already persisted.
     * @param cachedLoopbackMBean Indicates that we are working with the
     * cached clone of the {@code com.sun.cacao.agent.loopback.LoopbackCacher}.
     * @param useSoftReference Indicates if soft reference shall be enable.
     * @param optimizeCascade True to optimize the cascading.
     * @throws InstanceNotFoundException
     * @throws IntrospectionException
     * @throws ReflectionException
     */
    public ServerCachedMBeanProxy(ObjectName objectName,
                                  Map attributeCachingPolicies,
                                  MBeanServer mbeanServer,
                                  Timer scheduler,
                                  TaskPool taskPool,
                                  CachePersistenceToolkit persistenceToolkit,
                                  String connectionID,
                                  Map persitedAttributes,
                                  boolean cachedLoopbackMBean,
                                  boolean useSoftReference,
                                  boolean optimizeCascade)
            throws InstanceNotFoundException, IntrospectionException,
                   ReflectionException {
        this.objectName = objectName;
        // to reduce memory, share configuration in memory
        this.attributeCachingPolicies =
        (HashMap) CanonicalObjectCache.getCanonicalRef(
                new HashMap(attributeCachingPolicies));
        this.mbeanServer = mbeanServer;
        this.persistenceToolkit = persistenceToolkit;
        this.connectionID = connectionID;
        // MBeanInfo is read once at construction; a missing MBean fails the constructor with
        // InstanceNotFoundException.
        this.mbeanInfo = mbeanServer.getMBeanInfo(objectName);
        this.initTasks = new HashSet(0);
        this.refreshTasks = new HashSet(0);
        this.scheduler = scheduler;
        this.taskPool = taskPool;
        this.cachedLoopbackMBean = cachedLoopbackMBean;
        this.cachedMBeanData = new CachedMBeanData(this);
        this.persitedAttributes = persitedAttributes;
        this.useSoftReference = useSoftReference;
        this.defaultCachingPolicies = attributeCachingPolicies;
        // The cascade optimization never applies to the loopback clone.
        if (optimizeCascade && !cachedLoopbackMBean) {
            this.cascadedCCM =
                ServerCacheManager.getCascadedClientCacheManager(
                        mbeanServer, objectName);
        }

    }

    private boolean isCachedInternalMBean() {
        String domain = objectName.getDomain();
        // domains ending with java.lang
        if (domain.endsWith("java.lang")
            // or whose last subdomain starts with com.sun.cacao
            ||
            domain.substring(domain.lastIndexOf("/") + 1).startsWith(
                    "com.sun.cacao")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Return the names of the cached attributes.
     * @return The cached attribute names.
     */
    public Set getCachedAttributeNames() {
        return cachedMBeanData.getCachedAttributeNames();
    }

    /**
     * Return the ObjectName of the proxied MBean.
     * @return The Object Name.
     */
    public ObjectName getObjectName() {
        return objectName;
    }


    /**
     * Cascading feature. Return the last refresh of an attribute.
     * @param attrName The name of the attribute.
     * @return The corresponding date.
     */
    public Date getLastRefresh(String attrName) {
        // Cascade mode answers from the parent, using the uncascaded name.
        if (cascadedCCM != null) {
            ObjectName uon = ServerCacheManager.getUncascadedObjectName(
                    objectName);
            return cascadedCCM.getLastRefresh(uon, attrName);
        } else {
            return cachedMBeanData.getLastRefresh(attrName);
        }
    }

    /**
     * Transform this class into something to send back to the client.
     *
     * @return the equivalent CachedMBean.
     */
    public CachedMBean toCachedMBean() {
        CachedMBean cm = new CachedMBean();
        cm.setObjectName(objectName);
        cm.setClassName(mbeanInfo.getClassName());
        Map attrs = new HashMap();
        Set keys = this.getCachedAttributeNames();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            // In cascade mode each lookup goes to the parent.
            attrs.put(key, getCachedAttribute(key));
        }
        cm.setCachedAttributes(attrs);
        return cm;
    }

    public Set getInitTasks() {
        // Returns a copy made under the set's lock, so callers can iterate it while tasks change.
        synchronized (initTasks) {
            return new HashSet(initTasks);
        }
    }

    /**
     * Get the tasks responsible for refreshing attributes.
     * @return The Current refresh tasks.
     */
    public Set getRefreshTasks() {
        synchronized (refreshTasks) {
            return new HashSet(refreshTasks);
        }
    }

    /**
     * Return the caching policy for this MBean.
     * Should not be modified
     * @return The actual definition of policies
     */
    public synchronized Map getAttributeCachingPolicies() {
        // Returns a copy; changes go through setAttributeCachingPolicies.
        return new HashMap(attributeCachingPolicies);
    }

    /**
     * Return the difference of policies compare to the default policies.
     * That is the modifications.
     * @return The differences.
     */
    public synchronized AttributeCachingPolicyMap
        getModifiedAttributeCachingPolicies() {

        // in case of cascading lets go to the parent.
        if (cascadedCCM != null) {
            try {
                return cascadedCCM.getModifiedAttributeCachingPolicies(
                        ServerCacheManager.getUncascadedObjectName(objectName));
            } catch (InstanceNotFoundException ex) {
                // A missing parent instance yields null, not an empty map.
                return null;
            }
        } else {
            AttributeCachingPolicyMap  refreshMap =
                new AttributeCachingPolicyMap();
            Iterator i = attributeCachingPolicies.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                // need to skip default value for this attribute
                Object def = defaultCachingPolicies.get(e.getKey());
                // Attributes with no default policy are always reported as modified.
                if (def != null) {
                    if (def.equals(e.getValue())) {
                        // skip
                        continue;
                    }
                }
                // keys are String object, values are AttributeCachingPolicy
                // object and thus inmutables.
                refreshMap.put(e.getKey(), e.getValue());
            }
            return refreshMap;
        }
    }

    /**
     * The modification and reset of caching policies need to be coordinated
     * otherwise some policies could be lost. From the high level point of view
     * the scenario for several attributes X Y could be:
     * <ol>
     *  <li>
     *  we want caching policies for X with OK for others
     *  </li>
     *  <li>
     *  we want caching policies for Y with OK for others
     *  </li>
     *  <li>
     *  then all policies X Y needs to be present.
     *  </li>
     * </ol>
     * That is something left of the responsibility of the caller (atomic
     * operation).
     * @param newPolicies  The desired policies changes.
     * @param resetOthers To specify that all other policies reset to their
     * default value.
     * @return The changes that needs to be forwarded to the corresponding
     * MBean group.
     */
    public synchronized AttributeCachingPolicyMap
            modifyAttributeCachingPolicies(AttributeCachingPolicyMap
                                           newPolicies,
                                           boolean resetOthers) {
        // in case of cascading lets go to the parent.
        if (cascadedCCM != null) {
            try {
                cascadedCCM.modifyAttributeCachingPolicies(
                        ServerCacheManager.getUncascadedObjectName(objectName),
                        newPolicies, true, resetOthers);

            } catch (InstanceNotFoundException e) {
            }
            // In cascade mode the parent applies the change, so an empty map is returned and this
            // proxy forwards nothing.
            return new AttributeCachingPolicyMap();
        } else {
            AttributeCachingPolicyMap  refreshMap = null;
            if (resetOthers) {
                logger.log(Level.FINEST, "modify caching policies " +
                        "with reset: {0}", newPolicies.keySet());
                refreshMap = new AttributeCachingPolicyMap();

                // With reset, only attributes already in the current map are considered. A new
                // policy wins if it differs; otherwise the default applies if it differs.
                Iterator i = attributeCachingPolicies.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry e = (Map.Entry) i.next();
                    Object newPol = newPolicies.get(e.getKey());
                    if (newPol != null) {
                        if (!newPol.equals(e.getValue())) {
                            refreshMap.put(e.getKey(), newPol);
                        }
                    }
                    else {
                        // no new policy: reset to the default value
                        Object def = defaultCachingPolicies.get(e.getKey());
                        if (def != null) {
                            if (def.equals(e.getValue())) {
                                // skip
                                continue;
                            }
                            else {
                                refreshMap.put(e.getKey(), def);
                            }
                        }
                    }
                }
            }
            else {
                logger.log(Level.FINEST, "modify caching policies " +
                        "no reset: {0}", newPolicies.keySet());
                // Without reset, every given policy is kept except those equal to the current one,
                // including attributes not yet in the map.
                refreshMap = new AttributeCachingPolicyMap(newPolicies);
                // remove from change map the one that did not change
                Iterator i = refreshMap.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry e = (Map.Entry) i.next();
                    Object oldPol =
                        attributeCachingPolicies.get(e.getKey());
                    // if old = new no change
                    if (oldPol != null) {
                        if (oldPol.equals(e.getValue())) {
                             i.remove();
                        }
                    }
                }
            } // end if

            // Policies are applied only when something actually changes; the returned map is
            // exactly that delta.
            if (!refreshMap.isEmpty()) {
                setAttributeCachingPolicies(refreshMap);
            }

            return refreshMap;
        }
    }

    /**
     * Return the default caching policies for this proxy.
     * @return The default caching policies.
     */
    public Map getDefaultCachingPolicies() {
        return defaultCachingPolicies;
    }


    /**
     * Changes in configuration. Only the given policies are applied,
     * the others are kept.
     * @param newPolicies The new caching policies.
     */
    public synchronized void setAttributeCachingPolicies(
            Map newPolicies) {
        // in case of cascading lets go to the parent.
        if (cascadedCCM != null) {
            // The change is forwarded to the parent, and it is applied locally as well; the method
            // does not return here.
            try {
                cascadedCCM.setAttributeCachingPolicies(
                        ServerCacheManager.getUncascadedObjectName(objectName),
                        new AttributeCachingPolicyMap(newPolicies));
            } catch (InstanceNotFoundException e) {
                // do nothing
            }
        }

        // create a new map and then replace the existing map all at once.
        // Using canonical ref reduce memory usage for all proxys.
        Map newCachingPolicies = new HashMap(attributeCachingPolicies);
        // refreshTasks is held for the whole loop, so finding, emptying and removing tasks cannot
        // interleave with preRegister or postDeregister.
        synchronized (refreshTasks) {

            Iterator i = newPolicies.keySet().iterator();
            while (i.hasNext()) {
                String attrName = (String) i.next();

                AttributeCachingPolicy oldAttrPolicy =
                        (AttributeCachingPolicy) newCachingPolicies.get(attrName);

                AttributeCachingPolicy newAttrPolicy =
                        (AttributeCachingPolicy) newPolicies.get(attrName);

                // A null entry leaves the current policy and refresh task untouched.
                if (newAttrPolicy == null) {
                    logger.log(Level.FINER,"New Caching policy is NULL for {0} {1}",
                            new Object[]{objectName, attrName});
                    continue;
                }

                // map canonical
                newAttrPolicy = (AttributeCachingPolicy) CanonicalObjectCache.getCanonicalRef(
                        newAttrPolicy);
                // replace the value at once in the new caching policies of attributes.
                newCachingPolicies.put(attrName, newAttrPolicy);

                if (newAttrPolicy.isRefreshActivated() && newAttrPolicy.getRefreshInterval() > 0) {

                    // remove it first from its old task if the refresh interval has changed
                    if (oldAttrPolicy == null ||
                            (newAttrPolicy.getRefreshInterval() !=
                            oldAttrPolicy.getRefreshInterval())) {

                        RefreshAttributesTask currentRefreshTask = getRefreshAttributesTask(attrName);
                        if (currentRefreshTask != null) {
                            currentRefreshTask.removeAttribute(attrName);
                            // A task left with no attributes is cancelled and dropped, so the
                            // timer never runs empty refreshes.
                            if (currentRefreshTask.getAttributeNames().isEmpty()) {
                                currentRefreshTask.getScheduledTask().cancel();
                                refreshTasks.remove(currentRefreshTask);
                            }
                        }
                    }

                    RefreshAttributesTask refreshTask =
                            getRefreshAttributesTask(newAttrPolicy);

                    refreshTask.addAttribute(attrName);
                    synchronized (refreshTask) {
                        // check if not already scheduled
                        if (refreshTask.getScheduledTask() == null) {
                            ScheduledTask scheduledTask =
                                    new ScheduledTask(refreshTask, taskPool);
                            refreshTask.setScheduledTask(scheduledTask);
                            // initial delay must be statistically more balanced to avoid
                            // calling a lot of task at the same time if scheduled at fixed rate
                            int period = newAttrPolicy.getRefreshInterval();
                            // Jitter the first run within [period/2, period*3/2) so that many
                            // tasks with equal periods do not fire together. Example: period 60000
                            // gives a first delay between 30000 and 89999 ms. nextInt needs period
                            // > 0, which the check above guarantees.
                            long delay = (period / 2) + random.nextInt(period);
                            scheduler.scheduleAtFixedRate(scheduledTask,
                                    delay, period);
                            // status 1: scheduled
                            refreshTask.setStatus(Task.SCHEDULED);
                        }
                    }
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Activating the refresh policy for " +
                                        objectName + " " + attrName);
                    }
                } else {
                    // only remove if previously activated
                    RefreshAttributesTask refreshTask = getRefreshAttributesTask(attrName);
                    if (refreshTask != null) {
                        synchronized (refreshTask) {
                            refreshTask.removeAttribute(attrName);
                            if (refreshTask.getAttributeNames().isEmpty()) {
                                refreshTask.getScheduledTask().cancel();
                                refreshTasks.remove(refreshTask);
                            }
                        }
                    }
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Deactivating the refresh policy for " +
                                objectName + " " + attrName);
                    }
                }
            }
        }

        // replace in one line.
        attributeCachingPolicies =
        (HashMap) CanonicalObjectCache.getCanonicalRef(newCachingPolicies);
    }

    /**
     * Refresh all cached attributes.
     * @return The list of modified attributes (eg in the cache)
     *         not all refreshes can be forwareded to clients.
     */
    public CachedAttribute[] refreshAllCachedAttributes() {
        return refreshCachedAttributesInternal((String[])
                getCachedAttributeNames().toArray(new String[0]), false);
    }

    public CachedAttribute[] refreshAllCachedAttributesForced() {
        return refreshCachedAttributesInternal((String[])
                getCachedAttributeNames().toArray(new String[0]), true);
    }


    /**
     * Method that refreshes cached attributes.
     * @param attrNames List of attributes to refresh.
     * @return The list of modified attributes (eg in the cache)
     *         not all refreshes can be forwareded to clients.
     */
    public CachedAttribute [] refreshCachedAttributes(String [] attrNames) {
        return refreshCachedAttributesInternal(attrNames, false);
    }

    /**
     * coalesce both force or not method.
     * @param attrNames The list of attributes to update.
     * @param force True if the notification shall be forced.
     * @return The list of modified attributes (even forced one).
     */
    private CachedAttribute [] refreshCachedAttributesInternal(
            String [] attrNames, boolean force) {

        // in case of cascading lets go to the parent.
        if (cascadedCCM != null) {
            // go back to the parent ClientCacheManager and do all this logic over there.
            List cachedAttrSet = new ArrayList(attrNames.length);
            // Cascade mode: the parent cache does the refresh. A forced refresh asks the parent to
            // refresh all attributes of the MBean, not just attrNames. Every known attribute in
            // attrNames is returned, changed or not.
            try {
                if (force) {
                    cascadedCCM.refreshAllCachedAttributesForced(
                            ServerCacheManager.getUncascadedObjectName(
                            objectName));
                } else {
                    cascadedCCM.refreshCachedAttributes(
                            ServerCacheManager.getUncascadedObjectName(
                            objectName), attrNames);
                }
            } catch (InstanceNotFoundException e) {
            }

            for (int i = 0;  i < attrNames.length; i++) {
                CachedAttribute ca = getCachedAttribute(attrNames[i]);
                if (ca != null) {
                    cachedAttrSet.add(ca);
                }
            }

            return (CachedAttribute[]) cachedAttrSet.toArray(
                    new CachedAttribute[0]);


        } else {
            // support for setAttribute and forced refresh

            // Save control values of the cachedAttribute various fields
            // in case we later have to avoid updating into the cache because
            // something else (like set attributes..) has already done that
            // a-head of use
            Map controlAttributes = new HashMap();
            // Snapshot each attribute before calling the real MBean; updateCachedAttribute later
            // checks it. Only names that already have a cache entry get a snapshot, and only those
            // names are fetched below, so unknown names in attrNames are silently ignored.
            synchronized (cacheUpdateLock) {
                for (int i = 0; i < attrNames.length; i++) {
                    CachedAttribute cachedAttribute =
                            getCachedAttribute(attrNames[i]);
                        if (cachedAttribute != null) {
                            controlAttributes.put(attrNames[i],
                                    new ControlAttribute(cachedAttribute));
                        }
                }
            }

            // get cached attributes names previously cached (see above)
            Set cachedAttrNamesSet = controlAttributes.keySet();

            Set updatedCachedAttrSet = new HashSet();
            logger.logp(Level.FINEST,
                        LOG_CLASS,
                        "refreshCachedAttributes",
                        "MBean \"{0}\": START fetching value for attributes {1}",
                        new Object[]{objectName, cachedAttrNamesSet});
            long startTime = System.currentTimeMillis();
            AttributeList fetchedAttributes = null;
            // All attributes of one refresh share a single refresh date, taken before the remote
            // call.
            Date updateDate = new Date();
            try {
                // One bulk read first. Attributes missing from the returned AttributeList are
                // later fetched one by one, so each failing attribute gets its own exception.
                fetchedAttributes = mbeanServer.getAttributes(objectName,
                        (String[]) cachedAttrNamesSet.toArray(new String[0]));
            } catch (javax.management.InstanceNotFoundException ex) {
                logger.logp(Level.FINEST, LOG_CLASS,
                        "refreshCachedAttributes",
                        "caught InstanceNotFoundException, skipping");
                // null, not an empty array, is returned when the MBean is gone; callers must
                // handle null.
                return null;
            } catch (RuntimeErrorException error) {
                logger.log(Level.SEVERE, "caught RuntimeErrorException", error);
                // A StackOverflowError inside the MBean is absorbed by falling back to
                // per-attribute reads. Any other Error is rethrown unchanged.
                if (error.getTargetError() instanceof StackOverflowError) {
                    // we intentionally catch StackOverflowError here
                    // since we don't want to break the execution flow
                    // for this kind of error
                    fetchedAttributes = new AttributeList();
                } else {
                    throw error.getTargetError();
                }
            } catch (java.lang.Exception exception) {
                logger.logp(Level.FINE, LOG_CLASS, "refreshCachedAttributes",
                        "caught an exception, trying to fetch attributes " +
                        "individually",
                        exception);
                // if we got an exception, fetch attributes one by one.
                fetchedAttributes = new AttributeList();
            }

            Map fetchedAttributesMap = new HashMap();
            Iterator i = fetchedAttributes.iterator();
            while (i.hasNext()) {
                Attribute attr = (Attribute) i.next();
                fetchedAttributesMap.put(attr.getName(), attr.getValue());
            }

            Set fetchedCachedAttributes = new HashSet();

            // update these CachedAttribute that have been fetched fine
            Iterator keyIterator = fetchedAttributesMap.keySet().iterator();
            while (keyIterator.hasNext()) {
                String attrName = (String) keyIterator.next();
                CachedAttribute cachedAttr = getCachedAttribute(attrName);
                CachedAttribute newCachedAttr = new CachedAttribute();
                newCachedAttr.setName(attrName);
                newCachedAttr.setType(cachedAttr.getType());
                newCachedAttr.setInitialized(true);
                newCachedAttr.setLastRefresh(updateDate);
                newCachedAttr.setValue(fetchedAttributesMap.get(attrName));
                fetchedCachedAttributes.add(newCachedAttr);
            }

            // if some attributes were _not_fetched fine, fetch them one by one
            Iterator nameIterator = cachedAttrNamesSet.iterator();
            while (nameIterator.hasNext()) {
                String attrName = (String) nameIterator.next();
                if (!fetchedAttributesMap.containsKey(attrName)) {
                    CachedAttribute cachedAttr = getCachedAttribute(attrName);
                    CachedAttribute newCachedAttr = new CachedAttribute();
                    newCachedAttr.setName(attrName);
                    newCachedAttr.setType(cachedAttr.getType());

                    try {
                        Object value = mbeanServer.getAttribute(objectName, attrName);
                        newCachedAttr.setValue(value);
                    } catch (InstanceNotFoundException ex) {
                        logger.logp(Level.FINEST, LOG_CLASS,
                                "refreshCachedAttributes",
                                "caught InstanceNotFoundException, skipping");
                    } catch (RuntimeErrorException error) {
                        logger.log(Level.SEVERE, "caught RuntimeErrorException", error);
                        if (error.getTargetError() instanceof StackOverflowError) {
                            // The StackOverflowError is stored as a RuntimeException with the same
                            // message and stack trace, so the cache never holds an Error.
                            java.lang.RuntimeException e =
                                    new java.lang.RuntimeException(error
                                    .getTargetError().getMessage());
                            e.setStackTrace(error.getTargetError()
                                    .getStackTrace());
                            newCachedAttr.setException(e);
                        } else {
                            throw error.getTargetError();
                        }
                    } catch (java.lang.Exception exception) {
                        // Any other failure becomes this attribute's cached exception rather than
                        // aborting the whole refresh.
                        newCachedAttr.setException(exception);
                    }
                    newCachedAttr.setInitialized(true);
                    newCachedAttr.setLastRefresh(updateDate);
                    fetchedCachedAttributes.add(newCachedAttr);
                }
            }
            long duration = System.currentTimeMillis() - startTime;
            driverAccessTimeGauge.addSample(duration);

            // log if the duration is more than 10 seconds
            if (duration > 10000) {
                logger.log(Level.FINE,
                           "MBean \"{0}\": LONG fetching value for attributes {1}, "
                           + "duration = {2} ms",
                           new Object[]{objectName, cachedAttrNamesSet, new Long(duration)});
            }
            logger.logp(Level.FINEST,
                        LOG_CLASS,
                        "refreshCachedAttributes",
                        "MBean \"{0}\": END fetching value for attributes {1}, "
                        + "duration = {2} ms",
                        new Object[]{objectName, cachedAttrNamesSet, new Long(duration)});

            Iterator fetchedIterator = fetchedCachedAttributes.iterator();
            while (fetchedIterator.hasNext()) {
                CachedAttribute fetchedAttribute =
                (CachedAttribute) fetchedIterator.next();
                ControlAttribute control = (ControlAttribute)
                    controlAttributes.get(fetchedAttribute.getName());
                // Each fetched name was requested only because it had a snapshot, so the control
                // value applies. The forced flag only affects the notification.
                if (updateCachedAttribute(fetchedAttribute,
                        control, true, force)) {
                    // add this element to the list of modified values
                    updatedCachedAttrSet.add(fetchedAttribute);
                }
            }

            // Only attributes actually written to the cache are returned. A notification sent only
            // because of force does not add an entry.
            return (CachedAttribute[])
                updatedCachedAttrSet.toArray(new CachedAttribute[
                            updatedCachedAttrSet.size()]);
        }

    }

    /**
     * Update cached attribute into the cache with control attributes(if
     * not NULL). Send new value notification.
     * @param newCachedAttr The new cached attributes
     * @param controlAttr The control data to perform the update
     * @param sendNotification To send or not notification
     * @param forceNotification To send notification event if no changes
     * @return true if the attribute has been sucessfully updated
     */
    private boolean updateCachedAttribute(CachedAttribute newCachedAttr,
                                          ControlAttribute controlAttr,
                               boolean sendNotification,
                               boolean forceNotification) {
        // remember: do not force the event in setAttributes API

        boolean attributeChanged = false;
        Object oldValue = null;
        CachedAttribute cachedAttr = null;
        // Compare-and-update step. The snapshot (ControlAttribute) is taken under this same lock
        // before the remote fetch or set. The new value is dropped if the cached entry changed in
        // between, so a slow refresh cannot overwrite a newer value written by setAttribute or by
        // a change notification.
        synchronized (cacheUpdateLock) {
            cachedAttr = getCachedAttribute(newCachedAttr.getName());
            AttributeCachingPolicy attrPolicy =
                (AttributeCachingPolicy)
                attributeCachingPolicies.get(cachedAttr.getName());

            if (cachedAttr != null &&
                newCachedAttr != null &&
                newCachedAttr.isInitialized()) {

                // cache value for notif in case of cachedLoopbackMBean
                if (cachedLoopbackMBean) {
                    oldValue = cachedAttr.getValue();
                }

                // check if need to update the cache
                boolean valueChanged = !cachedAttr.equals(newCachedAttr);

                // skip processing if the attribute value is an Exception,
                // and if the attribute is initialized to a non-Exception value,
                // except if the AttributeCachingPolicy explicitly allows it.
                if (newCachedAttr.getException() != null                // new = KO
                        && cachedAttr.isInitialized()                   // old = known
                        && cachedAttr.getException() == null            // old = OK
                        && attrPolicy != null
                        && !attrPolicy.isExceptionUpdate()) {           // no force

                    logger.log(Level.FINER,"Skipping update of cached attribute since new value is " +
                            "an Exception for {0} attribute {1}", new Object[] {objectName, newCachedAttr.getName()});

                    // skip processing if there are no visible changes, and if not a volatile
                    // value whose minimum refresh interval has elapsed
                } else if (valueChanged  // never skip update if there are visible changes
                               // for a volatile value, minimum interval match
                               ||
                               (attrPolicy != null && attrPolicy.isVolatile() &&
                               (newCachedAttr.getTimeStamp() - cachedAttr.getTimeStamp())
                               >= attrPolicy.getRefreshInterval())) {

                    // if control attr is present, skip the update when the
                    // cached value was modified in parallel
                    boolean isAlreadyUpdated = (controlAttr != null &&
                        !controlAttr.match(cachedAttr));

                    // isAlreadyUpdated is true when the init flag, timestamp, exception or value
                    // differs from the snapshot. In that case nothing is stored and
                    // attributeChanged stays false, so the caller does not report this attribute
                    // as modified.
                    if (!isAlreadyUpdated) {
                        attributeChanged = true;
                        // update cachedAttr in persistent storage only
                        // if not in memory only mode and if the
                        // attribute value changed
                        cachedMBeanData.setCachedAttribute(newCachedAttr);
                        if (persistenceToolkit != null) {
                            // Persistence is written only on a visible value change. Volatile
                            // timestamp-only rewrites stay in memory, and nothing is stored unless
                            // the policy asks to persist on the server.
                            if (valueChanged) {
                                if (attrPolicy != null &&
                                        attrPolicy.persistOnServer()) {
                                    storeCachedAttribute(newCachedAttr);
                                }
                            }
                        }
                    } else {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER,"Skipping update of cached attribute with [{0}], control " +
                                    "value [{1} ] does not match [{2}",
                                    new Object[] {newCachedAttr, controlAttr, cachedAttr});
                        }
                    }

                    // event from underlying mbean is already made, filter
                    if (cachedLoopbackMBean && (newCachedAttr.getException() != null)) {
                        // Clearing the flag also changes the return value, so a refresh does not
                        // list this attribute among the modified ones.
                        attributeChanged = false;
                    }
                }
            } // end if
        }

        // send Notification to registered listeners
        if (sendNotification) {
            if (attributeChanged || forceNotification) {
                Notification attrChangeNotification = null;

                // seqNumber is shared with handleNotification. It is only ever incremented under
                // notifLock, so no two notifications from this proxy get the same number.
                synchronized (notifLock) {
                    if (cachedLoopbackMBean) {
                        // Loopback mode sends the raw old and new values stamped with the
                        // attribute's own timestamp. Otherwise the old value is null and the new
                        // value is the whole CachedAttribute, so clients receive the full cache
                        // entry.
                        attrChangeNotification = new AttributeChangeNotification(
                            objectName, seqNumber++, newCachedAttr.getTimeStamp(),
                            "attribute " + newCachedAttr.getName() + " changed",
                            newCachedAttr.getName(), newCachedAttr.getType(), oldValue, newCachedAttr.getValue());
                    } else {
                        attrChangeNotification = new AttributeChangeNotification(
                            objectName, seqNumber++, new Date().getTime(),
                            "attribute " + newCachedAttr.getName() + " changed",
                            newCachedAttr.getName(), newCachedAttr.getType(), null, newCachedAttr);
                    }
                }
                sendNotification(attrChangeNotification);

                // A notification sent only because forceNotification was set is counted separately
                // from one caused by a real change.
                if (attributeChanged) {
                    notifAttrChgCounter.incrementValue();
                } else {
                    notifAttrChgForcedCounter.incrementValue();
                }

            } // end if
        }

        return attributeChanged;
    }

    // implementation of MBeanRegistration interface

    /**
     * {@inheritDoc}
     */
    @Override
    public void preDeregister()
        throws java.lang.Exception {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void postDeregister() {
        // clear all tasks
        synchronized (initTasks) {
            Iterator i = initTasks.iterator();
            while (i.hasNext()) {
                InitAttributesTask task = (InitAttributesTask) i.next();
                synchronized (task) {
                    // Status 0 together with cancelling the timer stops both scheduled runs and
                    // any later on-demand start.
                    task.setStatus(Task.UN_SCHEDULED);
                    if (task.getScheduledTask() != null) {
                        task.getScheduledTask().cancel();
                    }
                }
            }
        }

        synchronized (refreshTasks) {
            Iterator i = refreshTasks.iterator();
            while (i.hasNext()) {
                RefreshAttributesTask task = (RefreshAttributesTask) i.next();
                synchronized (task) {
                    task.setStatus(Task.UN_SCHEDULED);
                    if (task.getScheduledTask() != null) {
                        task.getScheduledTask().cancel();
                    }
                }
            }
        }

        // Rows for this connection and object name are removed; in-memory cache entries are not.
        if (persistenceToolkit != null)
            removeCachedAttributes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postRegister(java.lang.Boolean registrationDone) {
        // A failed registration reuses the deregistration cleanup: tasks are cancelled and
        // persisted rows are deleted.
        if (!registrationDone.booleanValue()) {
            postDeregister();
        }
    }

    @Override
    public ObjectName preRegister(MBeanServer server, ObjectName name)
        throws java.lang.Exception {
        logger.logp(Level.FINER, LOG_CLASS, "preRegister",
                "\"{0}\" MBean: registering ServerCachedMBeanProxy", name);

        MBeanAttributeInfo [] attrInfos = mbeanInfo.getAttributes();

        // load all persisted values for this objectname
        Map persistedAttributes = new HashMap();

        // The persisted map is read once and then released; later registrations of this instance
        // start empty.
        if (persitedAttributes != null) {
            // if running in cascade mode and if there are already stored
            // attributes, then remove them and force a new lookup;
            // else reuse previous values

            if (cascadedCCM != null && !persitedAttributes.isEmpty()) {
                logger.logp(Level.FINE, LOG_CLASS, "upgrade",
                            "Optimizing and deleting persistent attributes" +
                            " for \"{0}\" MBean", name);
                removeCachedAttributes();
            } else {
                persistedAttributes.putAll(persitedAttributes);
            }
            // release memory
            persitedAttributes = null;
        }

        CachedMBean cachedMBean = new CachedMBean();
        cachedMBean.setObjectName(objectName);
        cachedMBean.setClassName(mbeanInfo.getClassName());
        cachedMBean.setCachedAttributes(new HashMap());

        // we have one init task per init policy now
        // all attributes with the same init policy will be
        // initialized by the same task

        for (int i = 0; i < attrInfos.length; i++) {
            if (attrInfos[i].isReadable()) {
                String attrName = attrInfos[i].getName();
                AttributeCachingPolicy attrPolicy =
                    (AttributeCachingPolicy) attributeCachingPolicies.get(attrName);

                // Attributes without a policy are not cached and pass through. The warning is
                // emitted only when FINEST logging is enabled and the MBean is not internal.
                if (attrPolicy == null) {
                    if (logger.isLoggable(Level.FINEST)) {
                        // internal MBeans are not reported
                        if (!isCachedInternalMBean()) {
                            try {
                                // Thrown and caught only so that the log record carries a stack
                                // trace.
                                throw new RuntimeException("YOU MUST DEFINE A CACHING POLICY FOR ALL ATTRIBUTES");
                            } catch (Exception e) {
                                logger.log(Level.WARNING,"objectname " + objectName +
                                        " impl class " + mbeanInfo.getClassName() +
                                        " attribute " + attrName + " : !! HAS NO CACHING POLICY !!", e);
                            }
                        }
                    }
                } else {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST,
                                LOG_CLASS,
                                "preRegister",
                                "\"{0}\" attribute: caching policy defined: {1}",
                                new Object[]{attrName, attrPolicy.toString()});
                    }

                    // Do not add MBean attributes to cache if caching is set to false.
                    if (attrPolicy.isCached()) {
                        // Retrieve data from persisted attributes

                        CachedAttribute cachedAttr = null;
                        // A persisted value is reused only when the policy persists on the server
                        // and the stored type equals the current MBeanInfo type.
                        if (attrPolicy.persistOnServer() && persistedAttributes.containsKey(attrName)) {
                            CachedAttribute persistedAttr =
                                (CachedAttribute) persistedAttributes.get(attrName);

                            // persisted value may be corrupted
                            if ((persistedAttr == null) || (persistedAttr.getType() == null)) {
                                logger.logp(Level.FINE,
                                        LOG_CLASS,
                                        "preRegister",
                                        "\"{0}\" attribute: persisted value appears to be corrupted. " +
                                        "This is probably an issue with old/stale database records, ignoring.",
                                        new Object[]{attrName});
                            } else {
                                // now check the value type
                                if (persistedAttr.getType().equals(attrInfos[i].getType())) {
                                    cachedAttr = persistedAttr;
                                    logger.logp(Level.FINEST,
                                            LOG_CLASS,
                                            "preRegister",
                                            "\"{0}\" attribute: initialized with persisted value " +
                                            "\"{1}\"",
                                            new Object[]{attrName, cachedAttr.getValue()});
                                } else {
                                    logger.logp(Level.FINE,
                                            LOG_CLASS,
                                            "preRegister",
                                            "\"{0}\" attribute: persisted value is of wrong type " +
                                            "({1} instead of {2}), ignoring.",
                                            new Object[]{attrName,
                                            persistedAttr.getType(),
                                            attrInfos[i].getType()});
                                }
                            }
                        }
                        if (cachedAttr == null) {
                            cachedAttr = new CachedAttribute();
                            cachedAttr.setName(attrName);
                            cachedAttr.setType(attrInfos[i].getType());
                            // Placeholder until an init task or a notification fills in the value;
                            // reads see AttributeNotInitializedException.
                            cachedAttr.setException(new AttributeNotInitializedException(attrName));
                        }

                        // in case of cascade caching lets not initialize and refresh the data
                        if (cascadedCCM == null) {
                            if (!cachedAttr.isInitialized()) {
                                // An uninitialized attribute with a persistence handback is not
                                // handed to an init task.
                                if (cachedAttr.getHandback() == null) {
                                    InitAttributesTask initTask =
                                        getInitAttributesTask(attrPolicy);

                                    initTask.addAttribute(attrName);
                                }
                            }

                            // update refresh task taking in account the activation attribute
                            if (attrPolicy.isRefreshActivated() &&
                                    !attrPolicy.getInitPolicy().equals("lazy")) {
                                if (attrPolicy.getRefreshInterval() > 0) {
                                    RefreshAttributesTask refreshTask =
                                        getRefreshAttributesTask(attrPolicy);
                                    refreshTask.addAttribute(attrName);
                                }
                            }
                        }
                        // Cascaded attributes are still registered in the cache, but with no local
                        // init or refresh tasks.
                        cachedMBean.getCachedAttributes().put(attrName, cachedAttr);
                    }
                }
            }
        }

        // update cached attributes data
        cachedMBeanData.fromCachedMBean(cachedMBean);

        Set initTasksToSchedule;
        // Scheduling works on a copy, so the init tasks can remove themselves from initTasks while
        // this loop runs.
        synchronized (initTasks) {
            // operate on a clone of the init task in order to avoid any concurrency problem
            initTasksToSchedule = new HashSet(initTasks);
        }

        Iterator i = initTasksToSchedule.iterator();
        while (i.hasNext()) {
            InitAttributesTask initTask = (InitAttributesTask) i.next();
            if (!initTask.getInitPolicy().equals("lazy")) {
                int delay = 0;
                // "fixed" waits exactly the init interval. "random" waits within [interval/2,
                // interval*3/2): interval 10000 gives 5000 to 14999 ms. Any other non-lazy policy,
                // or an interval of 0, runs at once.
                if (initTask.getInitPolicy().equals("fixed")) {
                    delay = initTask.getInitInterval();
                } else if (initTask.getInitPolicy().equals("random")) {
                    delay = initTask.getInitInterval();
                    if (delay > 0) {
                        delay = (delay / 2) + random.nextInt(delay);
                    } else {
                        delay = 0;
                    }
                }

                // With no delay the task goes straight into the pool as pending (status 2),
                // bypassing the timer.
                if (delay == 0) {
                    synchronized (initTask) {
                        // status 2: pending
                        initTask.setStatus(Task.WAITING);
                        taskPool.addTask(initTask);
                    }
                } else {
                    synchronized (initTask) {
                        // status 1: scheduled
                        initTask.setStatus(Task.SCHEDULED);
                        ScheduledTask scheduledTask =
                                new ScheduledTask(initTask, taskPool);
                        initTask.setScheduledTask(scheduledTask);
                        scheduler.schedule(scheduledTask, delay);
                    }
                }
            }
        }

        synchronized (refreshTasks) {
            Iterator refreshTaskIterator = refreshTasks.iterator();
            // always schedule with fixedRate for refresh tasks
            while (refreshTaskIterator.hasNext()) {
                RefreshAttributesTask refreshTask = (RefreshAttributesTask)
                        refreshTaskIterator.next();
                synchronized (refreshTask) {
                    // set status as soon as possible to avoid on-demand
                    // refresh
                    refreshTask.setStatus(Task.SCHEDULED);

                    ScheduledTask scheduledTask =
                            new ScheduledTask(refreshTask, taskPool);
                    refreshTask.setScheduledTask(scheduledTask);
                    // initial delay must be statistically more balanced
                    // to avoid calling a lot of task at the same time if
                    // scheduled at fixed rate
                    int period = refreshTask.getRefreshInterval();
                    // Same jitter as in setAttributeCachingPolicies. Tasks here always have an
                    // interval > 0 because preRegister only creates them for such policies.
                    long delay = (period / 2) + random.nextInt(period);
                    scheduler.scheduleAtFixedRate(scheduledTask, delay, period);
                }
            }
        }
        // register for notifications of the MBean, the handback tells
        // where the notification come from
        try {
            // The handback objectName is what handleNotification checks. Failures are ignored, so
            // registration succeeds without live change events.
            mbeanServer.addNotificationListener(objectName, this, null, objectName);
        } catch (InstanceNotFoundException e) {
            // ignored
        } catch (Exception e) {
            // ignored
        }

        return objectName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleNotification(Notification notification, Object handback) {
        String type = notification.getType();

        Notification notif = null;

        // handback is supposed to hold ObjectName of the notification sender
        if (!(handback instanceof ObjectName)) {
            logger.logp(Level.FINER, LOG_CLASS, "handleNotification",
                    "received notification without ObjectName handback," +
                    " skipping: {0}", notification);
            logger.log(Level.WARNING, "drop notif");
            return;
        }

        ObjectName notifSender = (ObjectName) handback;

        // determine who sent this notification
        if (objectName.equals(notifSender)) {
            if (type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE)) {
                AttributeChangeNotification attrNotification =
                        (AttributeChangeNotification) notification;
                String attrName = attrNotification.getAttributeName();
                CachedAttribute cachedAttr = getCachedAttribute(attrName);

                // Change events for attributes that are not cached do not touch the cache.
                if (cachedAttr == null) {
                    // not a cached attribute, forward it
                    notif = buildForwardNotification(notifSender, notification);
                } else if (cascadedCCM != null) {
                    // if cascaded forward as is and encapsulate to not lose
                    // the old value
                    logger.logp(Level.FINER, LOG_CLASS, "handleNotification",
                        "\"{0}\" MBean, \"{1}\" attribute: " +
                        "notification received; forwarding", new Object[]{objectName, attrName});

                    // Sequence number 0 is a placeholder; it is replaced under notifLock below
                    // unless in loopback mode.
                    notif = new AttributeChangeNotification(objectName, 0,
                                    new Date().getTime(), "attribute \"" +
                                    cachedAttr.getName() + "\" changed",
                                    cachedAttr.getName(),
                                    cachedAttr.getType(), null,
                                    cachedAttr);
                    notif.setUserData(notification);
                } else {
                    // forward as is and encapsulate to not lose the old
                    // value
                    logger.logp(Level.FINER, LOG_CLASS, "handleNotification",
                        "\"{0}\" MBean, \"{1}\" attribute: " +
                        "notification received; updating cache", new Object[]{objectName, attrName});
                    CachedAttribute newCachedAttr =
                        new CachedAttribute(cachedAttr);
                    // retrieve new value from notification
                    newCachedAttr.setValue(attrNotification.getNewValue());
                    newCachedAttr.setInitialized(true);
                    newCachedAttr.setLastRefresh(new Date());
                    newCachedAttr.setException(null);
                    // update cached value
                    if (updateCachedAttribute(newCachedAttr, null, false, false)) {
                        notif = new AttributeChangeNotification(objectName, 0,
                                new Date().getTime(), "attribute \"" + cachedAttr.getName() + "\" changed",
                                cachedAttr.getName(),
                                cachedAttr.getType(), null,
                                newCachedAttr);
                        notif.setUserData(notification);
                    } else {
                        // attribute value has not changed, there's no
                        // need to forward this notification
                        notif = null;
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("Not forwarding attribute change notification for " +
                                         objectName + " " + attrName + " : no value change");
                        }
                    }
                }
                notifAttrChgFwdCounter.incrementValue();
            } else if (type.equals("cached.mbean.info.changed")) {
                // just forward the notif as is
                // do not wrap
                notif = notification;
                notifMBeanInfoChgFwdCounterPlaceholder.incrementValue();
            } else if (type.equals("cached.mbean.policies.changed")) {
                // just forward the notif as is
                // do not wrap
                notif = notification;
                notifCachPolChgFwdCounter.incrementValue();
            } else {
                // wrap it and forward it to the client
                notif = buildForwardNotification(notifSender, notification);
                notifOtherFwdCounter.incrementValue();
            }
        } else {
            // wrap it and forward it to the client
            notif = buildForwardNotification(notifSender, notification);
            notifOtherFwdCounter.incrementValue();
        }

        if (notif != null) {
            // Loopback mode re-emits the real MBean's notification itself, unwrapped and with its
            // original sequence number.
            if (cachedLoopbackMBean) {
                sendNotification(notification);
            } else {
                synchronized (notifLock) {
                    // The number comes from the same counter as updateCachedAttribute, so
                    // forwarded and locally generated events share one sequence.
                    notif.setSequenceNumber(seqNumber++);
                }
                sendNotification(notif);
            }
        }
    }

    private Notification buildForwardNotification(
            ObjectName notifSender, Notification notification) {
        // The sequence number is set later by handleNotification; the original notification
        // travels as user data.
        Notification n =  new Notification(
                "com.sun.cacao.cached.notification.forwarded",
                notifSender,
                0,
                new Date().getTime(),
                "cache-forward for notif " + notification);
        n.setUserData(notification);
        return n;
    }

    /**
     * returns the MBeanProxy MBeanInfo
     * @return The cached-MBeanInfo.
     */
    @Override
    public MBeanInfo getMBeanInfo() {
        return mbeanInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(String operationName,
                         Object[] params,
                         String[] signature)
        throws MBeanException, ReflectionException {
        // Operations are never forwarded through the cache proxy.
        throw new UnsupportedOperationException(
                "invoke is not supported in cache environment");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList result = new AttributeList(attributes.length);
        for (int i = 0; i < attributes.length; i++) {
            // Attributes whose read fails are left out of the result without any error.
            try {
                result.add(new Attribute(attributes[i],
                                         getAttribute(attributes[i])));
            }  catch (Exception e) {}
        }
        return result;
    }

    /**
     * returns a cached attribute
     * @param name The name of the cached attribute.
     * @return The cached attribute
     */
    public CachedAttribute getCachedAttribute(String name) {
        if (cascadedCCM != null) {
            CachedAttribute ca =
                cachedMBeanData.getCachedAttribute(name);
            if (ca == null) {
                // non cached attributes
                logger.logp(Level.FINER, LOG_CLASS, "getCachedAttribute",
                        "attribute not found:" + name);
                return null;
            }
            // Reset to an initialized, empty state before asking the parent. Each branch below
            // then sets the initialized flag, exception and value again.
            ca.setInitialized(true);
            ca.setException(null);
            ca.setValue(null);
            try {
                ObjectName uon = ServerCacheManager
                            .getUncascadedObjectName(objectName);

                // Only attributes the parent has initialized are read. Otherwise this entry
                // reports AttributeNotInitializedException.
                if (cascadedCCM.isCachedAttributeInitialized(uon, name)) {
                    ca.setLastRefresh(cascadedCCM.getLastRefresh(uon, name));
                    ca.setValue(mbeanServer.getAttribute(objectName,name));
                } else {
                    ca.setInitialized(false);
                    ca.setException(new AttributeNotInitializedException(name));
                }
            } catch (javax.management.InstanceNotFoundException ex) {
                logger.logp(Level.FINE, LOG_CLASS, "getCachedAttribute",
                        "caught InstanceNotFoundException for: " + objectName);
                // handle this attribute as not initialized
                ca.setInitialized(false);
                ca.setException(new AttributeNotInitializedException(name));
            } catch (RuntimeErrorException error) {
                logger.log(Level.SEVERE, "caught RuntimeErrorException", error);
                // As in refresh, a StackOverflowError is kept as a RuntimeException on the
                // attribute; other Errors are rethrown.
                if (error.getTargetError() instanceof StackOverflowError) {
                   // we intentionally catch StackOverflowError here
                   // since we don't want to break the execution flow for
                   // this kind of error
                   java.lang.RuntimeException e =
                           new java.lang.RuntimeException(error.
                   getTargetError().getMessage());
                   e.setStackTrace(error.getTargetError().getStackTrace());
                    ca.setException(e);
                } else {
                    throw error.getTargetError();
                }
            } catch (java.lang.Exception e) {
                Exception exception = e;
                // An AttributeNotInitializedException wrapped in MBeanException is unwrapped, and
                // the attribute is marked not initialized rather than failed.
                if (exception instanceof MBeanException) {
                    if (exception.getCause() instanceof
                            AttributeNotInitializedException) {
                        exception = (Exception) exception.getCause();
                        ca.setInitialized(false);
                    }
                } else if (exception instanceof
                        AttributeNotInitializedException) {
                        ca.setInitialized(false);
                }
                ca.setException(exception);
            }
            return ca;
        } else {
            return cachedMBeanData.getCachedAttribute(name);
        }
    }

    public boolean isCascadedCachedMBean() {
        return cascadedCCM != null;
    }

    // implementation of CachedMBeanDataContext
    @Override
    public boolean isSoftReferenceEnabled(CachedAttribute cachedAttr) {
        if (!useSoftReference) {
            return false;
        } else {
            AttributeCachingPolicy acp = (AttributeCachingPolicy)
                attributeCachingPolicies.get(cachedAttr.getName());
            // The "soft" memory model takes effect only when soft references are globally enabled.
            return "soft".equals(acp.getMemoryModel());
        }
    }

    // implementation of CachedMBeanDataContext
    /**
     * restore a cachedAttribute from persistence
     * @param cachedAttr The cached attribute to restore from the storage
     * @return true on success
     */
    @Override
    public boolean restoreCachedAttribute(CachedAttribute cachedAttr) {
        if (cachedAttr.getHandback() == null) {
            logger.log(Level.WARNING, "unexpected null handback");
            return false;
        }
        long startTime = System.currentTimeMillis();
        Map keyValues = new HashMap();
        keyValues.put("handback", cachedAttr.getHandback());

        try {
            CachedAttributeDataObject cachedAttrDO = null;

            // Toolkits without the lazy-field overload raise AbstractMethodError; the full-record
            // load is used instead.
            try {
                cachedAttrDO = (CachedAttributeDataObject)
                    persistenceToolkit.loadCachedAttributes(
                    keyValues, lazyLoadedFields).iterator().next();
            } catch (AbstractMethodError e) {
                cachedAttrDO =
                (CachedAttributeDataObject)
                persistenceToolkit.loadCachedAttributes(
                keyValues).iterator().next();
            }
            // A persisted RuntimeErrorException is not restored; the restore counts as failed.
            if (cachedAttrDO.getException() instanceof
                    RuntimeErrorException) {
                RuntimeErrorException e =
                        (RuntimeErrorException)
                    cachedAttrDO.getException();
                throw new java.lang.
                        Exception("ignoring persisted error:" +
                    e.getTargetError().getMessage());
            }
            cachedAttr.setException(cachedAttrDO.getException());
            cachedAttr.setValue(cachedAttrDO.getValue());
            cachedAttr.setInitialized(true);
        } catch (java.lang.Exception e) {
            logger.log(Level.WARNING,
                    "unable to read persisted attribute :", e);
            return false;
        }
        // The timing gauge is sampled only for successful restores.
        loadAttributeTimeGauge.addSample(
                System.currentTimeMillis() - startTime);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAttribute(String attrName)
        throws AttributeNotFoundException, MBeanException,
               ReflectionException {

        CachedAttribute cachedAttr = getCachedAttribute(attrName);
        AttributeCachingPolicy attrPolicy = (AttributeCachingPolicy) attributeCachingPolicies.get(attrName);
        if (cachedAttr != null && attrPolicy != null) {
            if (attrPolicy.isCached()) {
                if (!cachedAttr.isInitialized()) {
                    if (cascadedCCM == null) {
                        // Lazy attributes get no init or refresh task started in preRegister. The
                        // first read here starts the init task, but only from status 0 (defined),
                        // and moves it to status 2 (pending) so later reads do not queue it again.
                        if (attrPolicy.getInitPolicy().equals("lazy")) {
                            InitAttributesTask initTask =
                                    getInitAttributesTask(attrName);
                            if (initTask != null) {
                                synchronized (initTask) {
                                    // status 0: defined, 2: pending
                                    if (initTask.getStatus() == Task.UN_SCHEDULED) {
                                        initTask.setStatus(Task.WAITING);
                                        taskPool.addTask(initTask);
                                    }
                                }
                            }
                            // starts also a refresh task if activated
                            if ((attrPolicy.getRefreshInterval() > 0) &&
                                    attrPolicy.isRefreshActivated()) {
                                RefreshAttributesTask refreshTask =
                                        getRefreshAttributesTask(attrPolicy);
                                refreshTask.addAttribute(attrName);
                                synchronized (refreshTask) {
                                    // A task with no timer yet gets one here. The first run is
                                    // after a full interval, with no random jitter.
                                    if (refreshTask.getScheduledTask() == null) {
                                        ScheduledTask scheduledTask =
                                                new ScheduledTask(refreshTask, taskPool);
                                        refreshTask.setScheduledTask(scheduledTask);
                                        scheduler.scheduleAtFixedRate(scheduledTask,
                                                attrPolicy.getRefreshInterval(),
                                                attrPolicy.getRefreshInterval());
                                        refreshTask.setStatus(Task.SCHEDULED);
                                    }
                                }
                            }
                        }

                        // Blocked policy: the calling thread must not return until the attribute
                        // is initialized, either by waiting on a task already running or by
                        // running the init task itself.
                        if (attrPolicy.isBlocked()) {
                            // should wait for its init task to complete
                            InitAttributesTask initTask = getInitAttributesTask(attrName);
                            if (initTask != null) {
                                logger.logp(Level.FINEST, LOG_CLASS, "getAttribute",
                                        "\"{0}\" MBean, \"{1}\" attribute: waiting for " +
                                        "attribute to be initialized", new Object[]{objectName, attrName});
                                boolean waitForTermination = false;
                                synchronized (initTask) {
                                    // status 3: running
                                    if (initTask.getStatus() == Task.RUNNING) {
                                        waitForTermination = true;
                                    } else {
                                        // no currently running task:
                                        // cancel the scheduled one and run it here
                                        if (initTask.getStatus() == Task.SCHEDULED) {
                                            ScheduledTask scheduledTask =
                                                    initTask.getScheduledTask();
                                            if (scheduledTask != null) {
                                                scheduledTask.cancel();
                                            }
                                        }
                                        // Status 3 is set while still holding the monitor, so
                                        // concurrent getAttribute callers see "running" and wait
                                        // rather than also executing it. A scheduled copy (status
                                        // 1) is cancelled first so the timer does not run it
                                        // again.
                                        initTask.setStatus(Task.RUNNING);
                                    }
                                }

                                if (waitForTermination) {
                                    synchronized (initTask) {
                                        // The wait is bounded to 500 ms per round and the status
                                        // is rechecked each time, so a missed notifyAll only
                                        // delays the caller.
                                        while (initTask.getStatus() == Task.RUNNING) {
                                            // wait for task to finish
                                            try {
                                                initTask.wait(500);
                                            } catch (java.lang.InterruptedException exception) {
                                                // Restore the interrupted status
                                                Thread.currentThread().interrupt();
                                                // The interrupt flag is restored before converting
                                                // to MBeanException, so the caller's thread still
                                                // sees the interrupt.
                                                throw new MBeanException(exception,
                                                        "Interrupted while waiting for initialization of " + attrName);
                                            }
                                        }
                                    }
                                } else {
                                    // do it by yourself, change status on exit
                                    try {
                                        initTask.execute();
                                    } finally {
                                        // Status 4 and notifyAll run in finally, so waiting
                                        // callers are released even when execute() throws.
                                        synchronized (initTask) {
                                            // status 4: completed
                                            initTask.setStatus(Task.TERMINATED);
                                            initTask.notifyAll();
                                        }
                                    }
                                }

                                logger.logp(Level.FINEST, LOG_CLASS, "getAttribute",
                                        "\"{0}\" MBean, \"{1}\" attribute: " +
                                        "attribute has been initialized", new Object[]{objectName, attrName});
                            } else {
                                logger.logp(Level.FINE,
                                        LOG_CLASS,
                                        "getAttribute",
                                        "\"{0}\" MBean, \"{1}\" attribute: no running init task " +
                                        "for not initialized attribute", new Object[]{objectName, attrName});
                            }
                        }
                    } else {
                        // go back to the parent ClientCacheManager
                        try {
                            mbeanServer.getAttribute(objectName, attrName);
                        } catch (Exception e) { }
                    }
                    // initialization has been performed by the triggered task
                    cachedAttr = getCachedAttribute(attrName);
                }

                // Exceptions cached from the real MBean are rethrown in JMX form. Runtime wrappers
                // are unwrapped to their target, IOException and other checked exceptions are
                // wrapped in MBeanException, and AttributeNotInitializedException is always
                // wrapped in MBeanException.
                if (cachedAttr.getException() != null) {
                    Exception exception = cachedAttr.getException();
                    // forward jmx known exceptions
                    if (exception instanceof AttributeNotInitializedException) {
                        // reset the stack trace to the local one
                        exception.fillInStackTrace();
                        throw new MBeanException(
                                (AttributeNotInitializedException) exception);
                    } else if (exception instanceof
                            AttributeNotFoundException) {
                        throw (AttributeNotFoundException) exception;
                    } else if (exception instanceof MBeanException) {
                        throw (MBeanException) exception;
                    } else if (exception instanceof ReflectionException) {
                        throw (ReflectionException) exception;
                        // pass through non jmx known exceptions
                    } else if (exception
                            instanceof RuntimeMBeanException) {
                        throw ((RuntimeMBeanException) exception)
                                .getTargetException();
                    } else if (exception
                            instanceof RuntimeOperationsException) {
                        throw ((RuntimeOperationsException) exception)
                        .getTargetException();
                    } else if (exception instanceof RuntimeErrorException) {
                        throw ((RuntimeErrorException) exception)
                                .getTargetError();
                    } else if (exception instanceof java.lang.RuntimeException) {
                        throw (java.lang.RuntimeException) exception;
                    } else if (exception instanceof IOException) {
                        throw new MBeanException( (IOException) exception);
                    } else if (exception instanceof java.lang.Exception) {
                        throw new MBeanException( (java.lang.Exception) exception);
                    } else {
                        throw new java.lang.RuntimeException(
                                "runtime error: " + exception.getClass().getName()
                                + " :" + exception.getMessage(), exception);
                    }
                } else {
                    return cachedAttr.getValue();
                }
            }
        }
        // Not Cached
        try {
            logger.logp(Level.FINEST, LOG_CLASS, "getAttribute",
                        "\"{0}\" MBean, \"{1}\" attribute: not cached, pass through",
                        new Object[]{objectName, attrName});
            return mbeanServer.getAttribute(objectName, attrName);
        } catch (javax.management.InstanceNotFoundException ex) {
            throw new MBeanException(ex);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList result = new AttributeList();

        Iterator i = attributes.iterator();
        while (i.hasNext()) {
            Attribute attr = (Attribute) i.next();
            // A failed attribute is logged and left out of the result, so the result lists only
            // the Attribute objects that were applied.
            try {
                setAttribute(attr);
                result.add(attr);
            } catch (Exception exception) {
                logger.logp(Level.FINER, LOG_CLASS, "setAttributes",
                "Exception thrown when setting attribute \"" + attr.getName() +
                "\" for MBean \"" + objectName + "\" " +
                exception.getMessage());
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException,
               MBeanException, ReflectionException {
        // Save control values of the cachedAttribute various fields
        // in case we later have to avoid updating into the cache *iff*
        // something else (like refresh attributes..) has already done that
        // a-head of us - else it's taken care of in updateCachedAttribute()
        // itself
        CachedAttribute cachedAttr = null;
        ControlAttribute controlAttr = null;
        // The snapshot is taken before the remote set, so a refresh that stores a newer value
        // meanwhile wins over this write.
        synchronized (cacheUpdateLock) {
            cachedAttr = getCachedAttribute(attribute.getName());
            if (cachedAttr != null) {
                controlAttr =  new ControlAttribute(cachedAttr);
            }
        }
        AttributeCachingPolicy attrPolicy =
            (AttributeCachingPolicy) attributeCachingPolicies.get(attribute.getName());

        if (cachedAttr != null && attrPolicy != null) {
            CachedAttribute newCachedAttr = new CachedAttribute();
            newCachedAttr.setName(attribute.getName());
            newCachedAttr.setType(cachedAttr.getType());
            try {
                // A failed set is cached as the attribute's new state, subject to the
                // exception-update rule in updateCachedAttribute, and is then rethrown below.
                mbeanServer.setAttribute(objectName, attribute);
                newCachedAttr.setValue(attribute.getValue());
            } catch (Exception e) {
                newCachedAttr.setException(e);
            }

            newCachedAttr.setInitialized(true);
            newCachedAttr.setLastRefresh(new Date());
            // Update the cache only when not in cascade mode
            if (cascadedCCM == null) {
                // Notification is sent but not forced: an unchanged value raises no event.
                updateCachedAttribute(newCachedAttr, controlAttr, true, false);
            }
            // Same exception mapping as getAttribute; the exception comes from the real MBean's
            // setAttribute.
            if (newCachedAttr.getException() != null) {
                Throwable exception = newCachedAttr.getException();
                // forward jmx known exceptions
                if (exception instanceof AttributeNotInitializedException) {
                    // reset the stack trace to the local one
                    exception.fillInStackTrace();
                    throw new MBeanException(
                            (AttributeNotInitializedException) exception);
                } else if (exception instanceof AttributeNotFoundException) {
                    throw (AttributeNotFoundException) exception;
                } else if (exception instanceof MBeanException) {
                    throw (MBeanException) exception;
                } else if (exception instanceof ReflectionException) {
                    throw (ReflectionException) exception;
                    // pass through non jmx known exceptions
                } else if (exception instanceof RuntimeMBeanException) {
                    throw ((RuntimeMBeanException) exception)
                            .getTargetException();
                } else if (exception instanceof RuntimeOperationsException) {
                    throw ((RuntimeOperationsException) exception)
                            .getTargetException();
                } else if (exception instanceof RuntimeErrorException) {
                    throw ((RuntimeErrorException) exception)
                            .getTargetError();
                } else if (exception instanceof java.lang.RuntimeException) {
                    throw (java.lang.RuntimeException) exception;
                } else if (exception instanceof IOException) {
                    throw new MBeanException(
                            (IOException) exception);
                } else if (exception instanceof java.lang.Exception) {
                    throw new MBeanException(
                            (java.lang.Exception) exception);
                } else {
                    throw new java.lang.RuntimeException(
                            exception.toString(), exception);
                }
            }
        } else {
            // Uncached attributes pass straight through, and every failure is wrapped in
            // MBeanException.
            try {
                mbeanServer.setAttribute(objectName, attribute);
            } catch (Exception e) {
                throw new MBeanException(e);
            }
        }
    }

    private void removeCachedAttributes() {
        logger.logp(Level.FINEST, LOG_CLASS, "removeCachedAttributes",
                    "\"{0}\" MBean: removing cached attributes from persistence",
                    objectName);
        long startTime = System.currentTimeMillis();
        try {
            Map keyValues = new HashMap();
            // Deletion covers every attribute stored for this connection and object name.
            keyValues.put("connectionID", connectionID);
            keyValues.put("objectName", objectName);
            persistenceToolkit.deleteCachedAttributes(keyValues);
        } catch (java.lang.Exception exception) {
            logger.logp(Level.INFO, LOG_CLASS, "removeCachedAttributes",
                        "\"" + objectName +
                        "\" MBean: error removing cached attributes from persistence",
                        exception);
        }
        deleteTimeGauge.addSample(System.currentTimeMillis() - startTime);
    }

    private void storeCachedAttribute(CachedAttribute cachedAttr) {
        logger.logp(Level.FINEST, LOG_CLASS, "storeCachedAttribute",
                    "\"{0}\" MBean, \"{1}\" attribute: storing cached attribute " +
                    "to persistence",
                    new Object[] {objectName, cachedAttr.getName()});
        long startTime = System.currentTimeMillis();
        try {
            Object handback =
                cachedMBeanData
                .getCachedAttributeHandback(cachedAttr.getName());
            CachedAttributeDataObject cachedAttrDO =
                new CachedAttributeDataObject(
                connectionID,
                objectName,
                mbeanInfo.getClassName(),
                cachedAttr.getName(),
                cachedAttr.getType(),
                cachedAttr.getValue(),
                cachedAttr.getLastRefresh(),
                cachedAttr.getException(),
                handback);

            Object newHandback =
                persistenceToolkit.storeCachedAttribute(cachedAttrDO);

            // Identity comparison: the toolkit may return a new handback object, which must
            // replace the stored one. The lock is the same one held by updateCachedAttribute, and
            // it is reentrant.
            if (newHandback != handback) {
                synchronized (cacheUpdateLock) {
                    cachedMBeanData.setCachedAttributeHandback(
                            cachedAttr.getName(), newHandback);
                }
            }
        } catch (java.lang.Exception exception) {
            // Storage errors are logged only; the in-memory update already made stays in place.
            logger.logp(Level.INFO, LOG_CLASS, "storeCachedAttribute",
                        "\"" + objectName + "\" MBean, \"" +
                        cachedAttr.getName() + "\" attribute: error storing cached values",
                        exception);
        }
        storeTimeGauge.addSample(System.currentTimeMillis() - startTime);
    }

    /**
     * Utility method to get the InitAttributesTask that is responsible for the
     * initialisation of the named attribute
     * @param attrName The name of the attribute to search for.
     * @return The corresponding task.
     */
    private InitAttributesTask getInitAttributesTask(String attrName) {
        synchronized (initTasks) {
            Iterator i = initTasks.iterator();
            InitAttributesTask task;
            while (i.hasNext()) {
                task = (InitAttributesTask) i.next();
                // Returns the first task holding the name. This may be a retry task created by
                // scheduleRetryTask.
                if (task.getAttributeNames().contains(attrName)) {
                    return task;
                }
            }
        }

        return null;
    }

    private RefreshAttributesTask getRefreshAttributesTask(String attrName) {
        synchronized (refreshTasks) {
            Iterator i = refreshTasks.iterator();
            while (i.hasNext()) {
                RefreshAttributesTask task = (RefreshAttributesTask) i.next();
                if (task.getAttributeNames().contains(attrName)) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Utility method to get the InitAttributesTask corresponding to the given
     * attribute policy
     * the task is created if it does not already exists
     * @param attrPolicy The policy to search for.
     * @return The corresponding task.
     */
    private InitAttributesTask
        getInitAttributesTask(AttributeCachingPolicy attrPolicy) {
        InitAttributesTask initTask = null;
        synchronized (initTasks) {
            Iterator i = initTasks.iterator();
            while (i.hasNext()) {
                InitAttributesTask task = (InitAttributesTask) i.next();
                // Attributes share an init task only when init policy, init interval, retry count
                // and retry interval all match.
                if (task.getInitPolicy().equals(attrPolicy.getInitPolicy()) &&
                        (task.getInitInterval() == attrPolicy.getInitInterval()) &&
                        (task.getRetryCount() == attrPolicy.getRetryCount()) &&
                        (task.getRetryInterval() == attrPolicy.getRetryInterval())) {
                    initTask = task;
                    break;
                }
            }
            // not found. Lets create a new task.
            if (initTask == null) {
                initTask = new InitAttributesTask(this,
                    attrPolicy.getInitPolicy(), attrPolicy.getInitInterval(),
                    attrPolicy.getRetryCount(), attrPolicy.getRetryInterval());
                initTask.setGroup(connectionID);
                initTasks.add(initTask);
            }

            return initTask;
        }
    }

    /**
     * Utility method to get the RefreshAttributesTask corresponding to the
     * refresh interval of the policy
     * the task is created if it does not already exists
     * @param attrPolicy The policy to check for.
     * @return The unique corresponding refresh task.
     */
    private RefreshAttributesTask
        getRefreshAttributesTask(AttributeCachingPolicy attrPolicy) {
        RefreshAttributesTask refreshTask = null;
        synchronized (refreshTasks) {
            Iterator i = refreshTasks.iterator();
            while (i.hasNext()) {
                RefreshAttributesTask task = (RefreshAttributesTask) i.next();
                // One refresh task per distinct refresh interval, shared by all attributes with
                // that interval.
                if (task.getRefreshInterval() ==
                        attrPolicy.getRefreshInterval()) {
                    refreshTask = task;
                    break;
                }
            }
            if (refreshTask == null) {
                refreshTask = new RefreshAttributesTask(this,
                         attrPolicy.getRefreshInterval());
                refreshTask.setGroup(connectionID);
                refreshTasks.add(refreshTask);
            }
            return refreshTask;
        }
    }

    /**
     * Schedule a retry task for the attributes whose initialization failed.
     * The retry interval is used as the delay before the retry.
     * @param task The original initialize task.
     */
    void scheduleRetryTask(InitAttributesTask task) {

        // Only the failed attributes are retried, each time with the count reduced by one.
        // Example: count 3 allows retries with counts 2, 1 and 0, and the task with count 0
        // schedules no further retry.
        Set failedAttrNames = task.getInitializationFailedAttributeNames();
        int retryCount = task.getRetryCount();
        if (!failedAttrNames.isEmpty() && retryCount >= 1) {

            int retryInterval = task.getRetryInterval();

            InitAttributesTask retryTask =
                    new InitAttributesTask(
                    this,
                    failedAttrNames,
                    task.getInitPolicy(),
                    task.getInitInterval(),
                    retryCount - 1,
                    retryInterval);

            ScheduledTask scheduledTask = new ScheduledTask(retryTask, taskPool);

            retryTask.setGroup(connectionID);

            synchronized (retryTask) {
                // Status 1 is set inside the task monitor, so getAttribute sees a consistent
                // scheduled state.
                scheduler.schedule(scheduledTask, retryInterval);
                // status 1: scheduled
                retryTask.setStatus(Task.SCHEDULED);
            }
            synchronized (initTasks) {
                // Added to initTasks so postDeregister cancels it and getAttribute can find it.
                initTasks.add(retryTask);
            }
        }
    }

    /**
     * Forget about the specified task.
     * @param task The task to forget.
     */
    protected void forgetInitTask(InitAttributesTask task) {
        synchronized (initTasks) {
            initTasks.remove(task);
        }
    }

    /**
     * Internal method made accessible to implement the client caching for cascaded mode.
     * @return The cache update lock Object.
     */
    protected Object getCacheUpdateLock() {
        return cacheUpdateLock;
    }


    /**
     * local helper class to hold guard values.
     */
    private static class ControlAttribute {

        private String attribute;
        private boolean controlInitialized;
        private long controlTimestamp;
        private Exception controlException;
        private Object controlValue;

        public ControlAttribute(CachedAttribute cachedAttribute) {
            attribute = cachedAttribute.getName();
            controlInitialized = cachedAttribute.isInitialized();
            controlTimestamp = cachedAttribute.getTimeStamp();
            controlException = cachedAttribute.getException();
            controlValue = cachedAttribute.getValue();
        }

        public boolean match(CachedAttribute cachedAttribute) {
            String cachedAttrName = cachedAttribute.getName();
            // A snapshot may only be compared with the entry for the same attribute; a mismatch is
            // a programming error.
            if (!attribute.equals(cachedAttribute.getName())) {
                throw new java.lang.IllegalArgumentException(
                        "attribute mismatch:" + cachedAttrName + " != " +
                               attribute);
            }
            // check for initialization flag change or last refresh date change
            if (controlInitialized != cachedAttribute.isInitialized() ||
                    controlTimestamp != cachedAttribute.getTimeStamp()) {
                // fail
                return false;
            } else {
                // check if null exception
                if (controlException != null) {
                    Exception e = cachedAttribute.getException();
                    return ((e != null) && e.equals(controlException));
                }
            }
            // both are null or same non null value
            return checkEquality(controlValue, cachedAttribute.getValue());
        }

        private boolean checkEquality(Object o1, Object o2) {
            // Two nulls are equal; otherwise equals() of the snapshot value decides.
            if (o1 == null) {
                return (o2 == null);
            }
            return (o1.equals(o2));
        }

        @Override
        public String toString() {
            StringBuffer s = new StringBuffer(attribute);
            s.append(":initialized=").append(controlInitialized);
            s.append(",lastRefresh=").append(controlTimestamp);
            s.append(",exception=").append(controlException);
            s.append(",value=").append(controlValue);

            return s.toString();
        }
    }

}
