package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.AttributeCachingPolicy;
import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.AttributeNotInitializedException;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedAttributeDataObject;
import com.sun.cacao.cached.CachedMBean;
import com.sun.cacao.cached.CanonicalObjectCache;
import com.sun.cacao.cached.ObjectMarshaller;
import com.sun.cacao.cached.impl.CachedMBeanData;
import com.sun.cacao.cached.impl.server.ServerCacheManagerMBean;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Gauge;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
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
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.CompositeData;

/*
 * Dynamic mbean for the client side
 * implement Notification sender and listener
 *
 * Keep a local cache of mbean-object-name , attribute name, attribute value.
 */
public class ClientCachedMBeanProxy
    extends NotificationBroadcasterSupport
    implements DynamicMBean, MBeanRegistration, CachedMBeanData.CachedMBeanDataContext {

    private static final Logger logger =
            Logger.getLogger(ClientCachedMBeanProxy.class.getPackage().getName());
    /**
     * Passed as the source class to every logp call, so log records name this class even from the
     * anonymous persistence tasks.
     */
    private static final String LOG_CLASS = ClientCachedMBeanProxy.class.getName();
    
    /**
     * Static, so all proxy instances in the JVM add to the same counter; incremented once per
     * attribute change notification that this proxy builds itself in sendAttributeChanged.
     */
    private static Counter attrChangeNotificationCnt;
    /**
     * Counts attribute change notifications received from the server that survived the cache
     * update in forwardNotification and were passed on to local listeners.
     */
    private static Counter attrChangeForwardNotificationCnt;
    /**
     * Counted for each MBeanInfo change notification received in forwardNotification; the third
     * counter below covers only the generic forwarded type, not policy changes.
     */
    private static Counter mbeanInfoChangeForwardNotificationCnt;
    private static Counter otherForwardNotificationCnt;
    /**
     * Each gauge receives elapsed wall-clock milliseconds: the server ones around calls to the
     * server cache manager, the storage ones inside the scheduled persistence tasks, and the load
     * one only after a successful restore.
     */
    private static Gauge serverCacheReadAttrDuration;
    private static Gauge serverCacheWriteAttrDuration;
    private static Gauge serverCacheReadMultAttrDuration;
    private static Gauge serverCacheWriteMultAttrDuration;
    private static Gauge saveToStorageDuration;
    private static Gauge deleteFromStorageDuration;
    private static Gauge loadAttributeTimeGauge;
    
    static {
        // Runs once per class load, so the counters and gauges exist before any instance uses them
        // and are shared by all instances.
        Statistics ins = Statistics.getInstance();
        attrChangeNotificationCnt = ins.createCounter("cached.client.mbeanProxy.attrChangeNotification",false);
        attrChangeForwardNotificationCnt = ins.createCounter("cached.client.mbeanProxy.attrChangeForwardedNotification",false);
        mbeanInfoChangeForwardNotificationCnt = ins.createCounter("cached.client.mbeanProxy.mbeanInfoChangeForwardedNotification",false);
        otherForwardNotificationCnt = ins.createCounter("cached.client.mbeanProxy.otherForwardedNotification",false);
        serverCacheReadAttrDuration = ins.createGauge("cached.client.mbeanProxy.serverReadAttributeTime");
        serverCacheWriteAttrDuration = ins.createGauge("cached.client.mbeanProxy.serverWriteAttributeTime");
        serverCacheReadMultAttrDuration = ins.createGauge("cached.client.mbeanProxy.serverReadAttributesTime");
        serverCacheWriteMultAttrDuration = ins.createGauge("cached.client.mbeanProxy.serverWriteAttributesTime");
        saveToStorageDuration=ins.createGauge("cached.client.mbeanProxy.saveToStorageTime");
        deleteFromStorageDuration=ins.createGauge("cached.client.mbeanProxy.deleteFromStorageTime");
        loadAttributeTimeGauge=ins.createGauge("cached.client.mbeanProxy.loadAttributeTime");
    }
    
    /**
     * Together with objectName, forms the key used to delete every persisted row of this MBean in
     * removeCachedAttributes; also written into each stored data object.
     */
    private String connectionID = null;

    /**
     * Set through setObjectName and returned by preRegister, so the MBean server registers the
     * proxy under this name whatever name it was offered.
     */
    private ObjectName objectName = null;

    /**
     * Dereferenced by toCachedMBean and by the store task for the class name, so it must be set
     * before either runs.
     */
    private MBeanInfo mbeanInfo = null;

    /**
     * Built with this proxy as its context, and final, so the cache store exists for the proxy's
     * whole life and is never replaced; all cache reads and writes go through it.
     */
    private final CachedMBeanData cachedMBeanData = new CachedMBeanData(this);

    /**
     * Effective policies, meaning the defaults overlaid with client overrides. An empty map means
     * "not computed", and getAttributeCachingPolicies then rebuilds it lazily. It is volatile
     * because the synchronized methods replace it while unsynchronized readers may see it.
     */
    private volatile Map attributeCachingPolicies = Collections.EMPTY_MAP;

    /**
     * Per-attribute policies received from the server. Every runtime decision here (blocking
     * reads, client persistence, volatility, soft references, connection-loss handling) looks at
     * this map through getDefaultCachingPolicy, not at the effective map.
     */
    private volatile Map defaultCachingPolicies = Collections.EMPTY_MAP;
    
    /**
     * Supplies the server cache manager, the clock offset added to server timestamps, the
     * time-to-live factor and the server-persistence and connection-loss flags.
     */
    private CachedMBeanServerConnection cmbsc = null;
    
    /**
     * Needed by getAttribute, setAttribute, the refresh methods and every persistence helper for
     * the server status and task scheduling, so it must be set before the proxy is used.
     */
    private ClientCacheManager clientCacheManager = null;

    /**
     * When non-null, forwarded notifications carry new values as CompositeData and original
     * notifications as marshalled Strings; when null, both arrive as plain objects.
     */
    private ObjectMarshaller objectMarshaller = null;

    /**
     * A null toolkit turns off every persistence path: store, delete, restore-on-load of the
     * hidden policies and cleanup on deregistration.
     */
    private CachePersistenceToolkit persistenceToolkit = null;
    
    /**
     * Guards compound read-compare-replace steps on cachedMBeanData and the handback update from
     * the store task; notifications are built and sent after releasing it.
     */
    private final Object cacheUpdateLock = new Object();
    
    /**
     * Separate from cacheUpdateLock so that numbering notifications never waits on cache updates.
     */
    private final Object notifLock = new Object();
    
    /**
     * Next sequence number for notifications this proxy creates; forwarded notifications keep the
     * number the server gave them.
     */
    private long seqNumber = 0;
    
    /**
     * Sets only the connection identity; every other collaborator is injected later through the
     * synchronized setters.
     */
    public ClientCachedMBeanProxy(String connectionID, CachedMBeanServerConnection cmbsc) {
        this.connectionID = connectionID;
        this.cmbsc = cmbsc;
    }

    public Date getLastRefresh(String attrName) {
        return cachedMBeanData.getLastRefresh(attrName);
    }
    
    public ObjectName getObjectName() {
        return objectName;
    }

    /**
     * Builds a snapshot for callers. Names starting with "_" are skipped so the hidden policy
     * attribute stays internal; for example, cached {a, _CACHING_POLICIES} yields only {a}. Needs
     * mbeanInfo to be set.
     */
    public CachedMBean toCachedMBean() {
        CachedMBean cm = new CachedMBean();
        cm.setObjectName(objectName);
        cm.setClassName(mbeanInfo.getClassName());
        Map attrs = new HashMap();
        for(Iterator i = cachedMBeanData.getCachedAttributeNames().iterator();i.hasNext();) {
            String key = (String)i.next();
            //do not expose '_' attributes
            if (key.startsWith("_")) {
                continue;
            }
            attrs.put(key,cachedMBeanData.getCachedAttribute(key));
        }
        cm.setCachedAttributes(attrs);
        return cm;
    }

    public CachedAttribute getCachedAttribute(String name) {
        return cachedMBeanData.getCachedAttribute(name);
    }

    /**
     * Returns true only when the client cache manager uses soft references and the attribute's
     * default policy names the "soft" memory model; a missing policy or any other model gives
     * false.
     */
    public boolean isSoftReferenceEnabled(CachedAttribute cachedAttr) {

        if (! clientCacheManager.isSoftReferenceUsed()) {
            // optional or not used at all
            return false;
        }

        AttributeCachingPolicy acp = getDefaultCachingPolicy(cachedAttr.getName());
        if (acp == null) {
            return false;
        }
        return "soft".equals(acp.getMemoryModel());
    }

    /**
     * Reloads one attribute from persistence, using its handback as the only lookup key. Returns
     * false and leaves the attribute untouched when there is no handback, no stored row, a
     * persisted RuntimeErrorException, or any load failure.
     */
    public boolean restoreCachedAttribute(CachedAttribute cachedAttr) {
 
        if (cachedAttr.getHandback() == null) {
            //this should not happen and the test
            //is here for safety
            logger.log(
                    Level.WARNING,
                    "unexpected null handback");
            return false;
        }

        long startTime=System.currentTimeMillis();

        Map keyValues = new HashMap();
        keyValues.put("handback",cachedAttr.getHandback());
        
        //load attribute from persistence
        try {
            CachedAttributeDataObject cachedAttrDO = null;
            
            try {
                // Tries the variant that takes the lazily loaded field list first; a toolkit built
                // without it throws AbstractMethodError, and the older single-argument load is
                // used instead. An empty result makes next() throw, which lands in the outer
                // catch.
                cachedAttrDO = (CachedAttributeDataObject)persistenceToolkit.loadCachedAttributes(
                        keyValues, CachedMBeanServerConnection.lazyLoadedFields).iterator().next();
            } catch (AbstractMethodError e) {
                //toolkit does not support new method, use the older one
                cachedAttrDO = (CachedAttributeDataObject)persistenceToolkit.loadCachedAttributes(
                        keyValues).iterator().next();
            }
            
            //if the error was persisted previously, return
            if (cachedAttrDO.getException() instanceof RuntimeErrorException) {
                // A persisted Error wrapper is not restored. Throwing here routes it to the catch
                // below, so the attribute stays uninitialized and the caller sees false.
                RuntimeErrorException e = (RuntimeErrorException)cachedAttrDO.getException();
                throw new Exception("ignoring persisted error:"+e.getTargetError().getMessage());
            }
            
            //set attribute value
            cachedAttr.setException(cachedAttrDO.getException());
            cachedAttr.setValue(cachedAttrDO.getValue());
            cachedAttr.setType(cachedAttrDO.getType());
            // Marked initialized only after the exception, value and type have been copied, so
            // getAttribute serves the restored entry from cache instead of going to the server.
            cachedAttr.setInitialized(true);
        } catch (Exception e) {
            logger.log(
                    Level.WARNING,
                    "unable to read persisted attribute :",
                    e);
            
            //cannot read persistence
            return false;
        }

        // Sampled only on the success path; every failure returns earlier.
        loadAttributeTimeGauge.addSample(System.currentTimeMillis()-startTime);
        return true;
    }
    
    /**
     * Always replaces the in-memory entry. Schedules a store only when persist is requested, a
     * toolkit exists, the default policy persists on the client, and the attribute is initialized.
     */
    private void setCachedAttribute(CachedAttribute cachedAttr, boolean persist) {
        cachedMBeanData.setCachedAttribute(cachedAttr);
        if (persist && persistenceToolkit != null) {
            AttributeCachingPolicy attrPolicy = getDefaultCachingPolicy(cachedAttr.getName());
            if (attrPolicy != null && attrPolicy.persistOnClient() && cachedAttr.isInitialized()) {
                storeCachedAttribute(cachedAttr);
            }
        }
    }

    /**
     * Looks only at the server defaults, so client overrides in the effective map do not change
     * the behaviour that callers of this method decide. An unknown name gives null, and callers
     * treat that as "no special handling".
     */
    AttributeCachingPolicy getDefaultCachingPolicy(String name) {
        return (AttributeCachingPolicy)defaultCachingPolicies.get(name);
    }

    /**
     * Holds the object monitor for the whole merge, then runs the two-argument form with
     * persistence on.
     */
    public synchronized void setCachedMBean(CachedMBean cachedMBean) {
        setCachedMBean(cachedMBean,true);
    }

    /*
     * Called when a CachedMBean is created or an attribute is updated.
     * Since attributes can be accessed a attribute at time, we do
     * not assume that the set of attributes is complete and we
     * simply update cache entries.
     * An mbean info change could result in the removal of some attributes
     */
    public void setCachedMBean(CachedMBean cachedMBean,boolean persist) {

        // Maps names to the entries they replaced, so that after the lock is released only real
        // changes produce notifications.
        Map oldCached = new HashMap();
        boolean sendNotification = false;
        
        // Inside the lock, a proxy that already caches attributes merges the new data; an empty
        // one treats the call as the initial load, which sends no notifications.
        synchronized (cacheUpdateLock) {

            //only update data that is changed
            if (cachedMBeanData != null && cachedMBeanData.getCachedAttributeNames().size() > 0) {
                logger.logp(Level.FINER, 
                        LOG_CLASS,
                        "setCachedMBean",                       
                        "Replacing existing cached mbean data : {0}",
                        getObjectName());
                
                // Set only on the merge path, so the first load of an MBean stays silent toward
                // listeners.
                sendNotification = true;
                
                Map attributes = cachedMBean.getCachedAttributes();
                
                //find what attributes were removed
                Set removedNames = new HashSet(cachedMBeanData.getCachedAttributeNames());
                // Names cached now but absent from the new data are dropped, except the hidden
                // policy attribute. For example, cached {a, b, _CACHING_POLICIES} with incoming
                // {a, c} removes only b.
                removedNames.removeAll(attributes.keySet());
                //filter out internal cached attributes
                removedNames.remove("_CACHING_POLICIES");
                
                for(Iterator i=removedNames.iterator();i.hasNext();) {
                    String name = (String)i.next();

                    // A persisted copy is deleted only if the entry had been stored, which a
                    // non-null handback shows; the in-memory entry is removed regardless.
                    if (persist && persistenceToolkit != null) {
                        CachedAttribute cachedAttr = cachedMBeanData.getCachedAttribute(name);
                        if (cachedAttr.getHandback() != null) {
                            removeCachedAttribute(cachedAttr);
                        }
                    }
                    cachedMBeanData.removeCachedAttribute(name);
                }

                // Existing names are replaced and their old entries remembered; new names are
                // added without an old entry. Continuing the example, a is replaced with its old
                // entry saved, and c is added.
                for(Iterator i=attributes.values().iterator();i.hasNext();) {
                    CachedAttribute cachedAttr = (CachedAttribute) i.next();

                    if (cachedMBeanData.isAttributeCached(cachedAttr.getName())) {
                        CachedAttribute old = 
                            cachedMBeanData.getCachedAttribute(cachedAttr.getName());
                        oldCached.put(cachedAttr.getName(), old);
                        cachedMBeanData.setCachedAttribute(cachedAttr);
                    } else {
                        cachedMBeanData.addCachedAttribute(cachedAttr);
                    }
                }

            } else { //no cached attributes currently ... initial load              

                // On initial load, when the hidden policy attribute persists on the client but the
                // incoming data lacks it, a synthetic entry holding the current client overrides
                // is injected, so it is loaded and persisted along with the rest.
                if (isPersistentModifiedPolicies() && 
                        ! cachedMBean.getCachedAttributes().containsKey("_CACHING_POLICIES")) {

                    //we have to add modified policies into the structure 
                    CachedAttribute ca = new CachedAttribute();
                    ca.setValue(getModifiedAttributeCachingPolicies());
                    ca.setName("_CACHING_POLICIES");
                    ca.setType(AttributeCachingPolicyMap.class.getName());
                    cachedMBean.getCachedAttributes().put("_CACHING_POLICIES",ca);
                }
                
                cachedMBeanData.fromCachedMBean(cachedMBean);
            }
         
            //persist attributes
            if (persist && persistenceToolkit != null) {
                //persist modified attributes, delete non-persistent ones
                Set attNames = cachedMBeanData.getCachedAttributeNames();
                // Persistence is reconciled for every cached name. Initialized entries whose
                // policy persists on the client are stored, and stored entries whose policy is
                // missing or non-persistent are deleted. An uninitialized entry with a persisting
                // policy is neither stored nor deleted.
                for(Iterator i=attNames.iterator();i.hasNext();) {
                    String name = (String)i.next();
                    CachedAttribute cachedAttr = cachedMBeanData.getCachedAttribute(name);
                    AttributeCachingPolicy attrPolicy = getDefaultCachingPolicy(cachedAttr.getName());
                    if (attrPolicy != null && attrPolicy.persistOnClient() && cachedAttr.isInitialized()) {
                        storeCachedAttribute(cachedAttr);
                    } else if (cachedAttr.getHandback() != null && 
                            (attrPolicy == null || ! attrPolicy.persistOnClient())) {
                        removeCachedAttribute(cachedAttr);
                    }
                }
            }
        } //end sync
        
        // Runs outside the lock. Each initialized, exception-free attribute that is new or unequal
        // to its old entry is announced, with a null old value for new names. In the example, a
        // changing from 1 to 2 gives old 1 and new 2, and c gives old null.
        if (sendNotification) {
            //send notification about attributes that changed
            
            Set attNames = new HashSet(cachedMBeanData.getCachedAttributeNames());
            //filter out internal cached attributes
            attNames.remove("_CACHING_POLICIES");
            
            for(Iterator i=attNames.iterator();i.hasNext();) {
                String name = (String)i.next();
                CachedAttribute cachedAttr = cachedMBeanData.getCachedAttribute(name);
                CachedAttribute oldCachedAttr = (CachedAttribute)oldCached.get(cachedAttr.getName());
                if (cachedAttr.isInitialized() && cachedAttr.getException() == null &&
                        (oldCachedAttr == null || ! cachedAttr.equals(oldCachedAttr)) ){
                    
                    //new value
                    sendAttributeChanged(
                            cachedAttr,
                            oldCachedAttr == null ? null : oldCachedAttr.getValue());
                }
            }
        }
    }

    /**
     * True only when a toolkit exists and the default policy for the hidden policy attribute
     * itself asks for client persistence.
     */
    private boolean isPersistentModifiedPolicies() {
        if (persistenceToolkit == null) {
            return false;
        }
        AttributeCachingPolicy acp =
            (AttributeCachingPolicy)defaultCachingPolicies.get("_CACHING_POLICIES");
        if (acp == null) {
            return false;
        }
        return acp.persistOnClient();
    }

    /**
     * Computes the effective map lazily. It starts from the defaults and, when the hidden
     * attribute holds a non-empty override map, overlays it into a new map and takes its canonical
     * instance. For example, defaults {x:P1, y:P2} with overrides {y:P3} give {x:P1, y:P3}. The
     * result stays cached until a setter replaces it.
     */
    public synchronized Map getAttributeCachingPolicies() {
        
        //want the value to be re-calculated when changed happens
        if (attributeCachingPolicies == null || attributeCachingPolicies.isEmpty()) {
            // With no overrides, the effective map is the default map instance itself. If the
            // defaults are empty, the field stays empty and is rebuilt on every call.
            attributeCachingPolicies = defaultCachingPolicies;
            
            if (attributeCachingPolicies != null && ! attributeCachingPolicies.isEmpty()) {
                CachedAttribute ca = getCachedAttribute("_CACHING_POLICIES");
                if (ca != null && ca.getValue() != null) {
                    Map changed = (Map)ca.getValue();
                    if (! changed.isEmpty()) {
                        Map m = new AttributeCachingPolicyMap(attributeCachingPolicies);
                        m.putAll((Map)ca.getValue());
                        attributeCachingPolicies = (Map)CanonicalObjectCache.getCanonicalRef(m);
                    }
                }
            }
        }
        
        return attributeCachingPolicies;
    }

    public Map getDefaultCachingPolicies() {
        return defaultCachingPolicies;
    }

    /**
     * Replaces the defaults. If there were none before, the effective map is reset to empty so the
     * next read rebuilds it, and cached entries are left alone. Otherwise each attribute is
     * reconciled against its old default.
     */
    public synchronized void setDefaultCachingPolicies(Map newPolicies) {
        

        Map old = defaultCachingPolicies;

        //always update default which may add/remove attributes
        defaultCachingPolicies = newPolicies;
        
        //init cache if no previous policies
        if (old == null || old.isEmpty()) {
            attributeCachingPolicies = Collections.EMPTY_MAP;
            return;
        }

        //policies are set by attribute, so that each attribute policy is checked separately
        Map currentPolicies = new HashMap(getAttributeCachingPolicies());
        // Only names in the new defaults are visited, so names that disappeared keep their
        // effective policy and cache entry. The rebuilt effective map is applied once after the
        // loop, which also rewrites the hidden policy attribute.
        for (Iterator j = newPolicies.keySet().iterator(); j.hasNext();) {            
            String attrName = (String)j.next();

            AttributeCachingPolicy newAcp = (AttributeCachingPolicy)newPolicies.get(attrName);
            
            //ignore empty values
            if (newAcp == null) {
                // A null policy value is skipped and does not change the effective entry.
                continue;
            }
            
            AttributeCachingPolicy oldAcp = (AttributeCachingPolicy)old.get(attrName);

            // An unchanged default leaves any client override for that attribute in place.
            if (oldAcp != null && oldAcp.equals(newAcp)) {
                continue;
            }

            // A policy that no longer caches evicts the entry right away and records the new
            // policy; no placeholder is created for it.
            if (!newAcp.isCached()) {
                // attribute should not be cached
                if (isAttributeCached(attrName)) {
                    //remove from cache since not CACHED
                    cachedMBeanData.removeCachedAttribute(attrName);
                    logger.logp(Level.FINEST,
                            LOG_CLASS,
                            "setDefaultCachingPolicies",
                            "removed old cached attribute {0} : {1}",
                            new Object[]{getObjectName(), attrName});
                }
                //update current and continue to next
                currentPolicies.put(attrName, newAcp);
                continue;
            }

            //update current, but keep refresh activated if it was activated before
            AttributeCachingPolicy currentAcp = (AttributeCachingPolicy) currentPolicies.get(attrName);

            // A client-activated refresh survives a new default that has a positive interval but
            // no activation: a copy of the new policy is marked activated. For example, current
            // activated and new interval 30 not activated gives a copy with activation on. In
            // every other case the new default replaces the current one.
            if (currentAcp != null) {
                if (currentAcp.isRefreshActivated() &&
                        newAcp.getRefreshInterval() > 0 &&
                        !newAcp.isRefreshActivated()) {
                    //server refresh was activated
                    //do not remove refresh setting
                    currentAcp = new AttributeCachingPolicy(newAcp);
                    currentAcp.setRefreshActivated(true);
                    currentPolicies.put(attrName, currentAcp);
                } else {
                    currentPolicies.put(attrName, newAcp);
                }
            } else {
                currentPolicies.put(attrName, newAcp);
            }

            // A newly cached attribute gets a placeholder holding
            // AttributeNotInitializedException. Reads then find an uninitialized entry and either
            // block on the server or surface that exception.
            if (! isAttributeCached(attrName)) {
                //preload it into cache
                CachedAttribute cachedAttr = new CachedAttribute();
                cachedAttr.setName(attrName);
                //default value is exception to avoid any "unexpected null" exceptions
                //further down the line
                cachedAttr.setException(new AttributeNotInitializedException(attrName));
                cachedMBeanData.addCachedAttribute(cachedAttr);
                logger.logp(Level.FINEST,
                        LOG_CLASS,
                        "setDefaultCachingPolicies",
                        "added new cached attribute {0} : {1}",
                        new Object[]{getObjectName(), attrName});
            }
        }
        
        //IMPORTANT: reset current policies
        setAttributeCachingPoliciesInternal(currentPolicies);
    }

    /**
     * Overlays the given entries on the current effective map. An empty argument is logged but
     * still re-applied, which rewrites and re-stores the hidden policy attribute.
     */
    public synchronized void setAttributeCachingPolicies(Map policies) {
        if (policies.isEmpty()) {
            logger.logp(Level.FINER,
                    LOG_CLASS,
                    "setAttributeCachingPolicies",
                    "Setting empty caching policies : {0}",
                    objectName);
        }
        Map m = new HashMap(getAttributeCachingPolicies());
        m.putAll(policies);
        setAttributeCachingPoliciesInternal(m);
    }

    //only used by setAttributeCachingPolicies and setDefaultCachingPolicies
    private void setAttributeCachingPoliciesInternal(Map policies) {
        // Only the canonical instance is kept. It is assigned before the hidden attribute is
        // refreshed, because getModifiedAttributeCachingPolicies reads this field to compute the
        // overrides.
        attributeCachingPolicies = (Map)CanonicalObjectCache.getCanonicalRef(policies);

        CachedAttribute ca = getCachedAttribute("_CACHING_POLICIES");
        // The hidden attribute exists only after a load that contained it or injected it. Its
        // exception is cleared so it reads as a value, and it is stored whenever a toolkit exists,
        // without checking its policy.
        if (ca != null) {
            ca.setException(null);
            ca.setValue(getModifiedAttributeCachingPolicies());
            
            if (persistenceToolkit != null) {
                storeCachedAttribute(ca);
            }
        }
    }

    /**
     * Returns the entries that must be pushed to the server and applies them locally when there
     * are any. With resetOthers, only names already in the effective map are examined, so new
     * names passed in that are not yet present are ignored.
     */
    public synchronized AttributeCachingPolicyMap modifyAttributeCachingPolicies(AttributeCachingPolicyMap newPolicies, boolean resetOthers) {
        Map currentPolicies = getAttributeCachingPolicies();
        //return the list of policies that need to be updated on the server
        AttributeCachingPolicyMap refreshMap;
        
        if (resetOthers) {
            //entries that are not specified will be removed from
            //current list and (default) added to refresh list

            logger.log(Level.FINEST, "modify caching policies with reset: {0}",
                    newPolicies.keySet());
            
            refreshMap = new AttributeCachingPolicyMap();
            // Example with reset: effective {a:P1, b:P2}, defaults {a:P1, b:P0}, new {a:P5}. Then
            // a becomes P5 because it differs, and b, which is unspecified, goes back to its
            // default P0; both are returned.
            for (Iterator i = currentPolicies.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Object newPol = newPolicies.get(e.getKey());
                
                if (newPol != null) {
                    if (! newPol.equals(e.getValue())) {
                        refreshMap.put(e.getKey(),newPol);
                    }
                } else {
                    Object def = defaultCachingPolicies.get(e.getKey());
                    if (def != null && ! def.equals(e.getValue())) {
                        refreshMap.put(e.getKey(),def);
                    }
                }
            }
        } else {
            //entries that do not match will added 
            
            logger.log(Level.FINEST, "modify caching policies no reset: {0}",
                    newPolicies.keySet());
            
            //check if any of the new entries added do not correspond
            //to existing current entries
            //keep the changes in refresh map
            refreshMap = new AttributeCachingPolicyMap(newPolicies);
            // Without reset, every new entry is kept unless the effective map already holds an
            // equal policy. For example, effective {a:P1} and new {a:P1, b:P2} return {b:P2}.
            for (Iterator i = refreshMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Object oldPol = currentPolicies.get(e.getKey());
                if (oldPol != null && oldPol.equals(e.getValue())) {
                    i.remove();
                }
            }
        }
        
        if (! refreshMap.isEmpty()) {
            setAttributeCachingPolicies(refreshMap);
        }
        return refreshMap;
    }

    /**
     * Collects effective entries that differ from their default; names without a default are left
     * out. For example, defaults {a:P1, b:P2} and effective {a:P1, b:P3, c:P4} give {b:P3}. This
     * map is the value stored in the hidden policy attribute.
     */
    public synchronized AttributeCachingPolicyMap getModifiedAttributeCachingPolicies() {
        Map currentPolicies = getAttributeCachingPolicies();
        //used when storing attribute
        AttributeCachingPolicyMap refreshMap = new AttributeCachingPolicyMap();
        
        for (Iterator i = currentPolicies.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object def = defaultCachingPolicies.get(e.getKey());
            if (def != null && ! def.equals(e.getValue())) {
                refreshMap.put(e.getKey(),e.getValue());
            }
        }
        return refreshMap;
    }

    /**
     * Serves the cached value when possible. An uninitialized entry first requires a reachable
     * server; then a blocking policy fetches it synchronously, while a non-blocking one falls
     * through and throws the entry's stored exception. An initialized volatile entry past its
     * lifetime is refused.
     */
    public Object getAttribute(String attrName) throws
        AttributeNotFoundException,
        MBeanException,
        ReflectionException {            
        CachedAttribute cachedAttr = getCachedAttribute(attrName);

        if (! cachedAttr.isInitialized()) {

            ServerCacheManagerMBean scm = cmbsc.getServerCacheManager();
            // The server is treated as unreachable when no server cache manager is available or
            // the client cache manager reports the "OFFLINE" status.
            if (scm == null ||
                    clientCacheManager.getServerStatus().equals("OFFLINE")) {
                //this exception is used by the client and should be consistent
                throw new MBeanException(new IOException("unable to connect to server"));
            }

            AttributeCachingPolicy attrPolicy = getDefaultCachingPolicy(attrName);
            // A missing policy is only logged; the read then behaves as non-blocking.
            if (attrPolicy == null) {
                logger.logp(Level.FINER,
                        LOG_CLASS,
                        "getAttribute",                
                        "Unexpected empty caching policy for attribute {0} of mbean {1}, dumping all policies : {2}",
                        new Object[]{attrName, objectName, attributeCachingPolicies});
            }
            if (attrPolicy != null && attrPolicy.isBlocked()) {
                //the value in cache is empty
                // so there is no value to return, block now and get it

                try {
                    long startTime=System.currentTimeMillis();
                    CachedAttribute[] newCachedAttrs = scm.getCachedAttributes(objectName,new String[]{attrName});
                    if (newCachedAttrs == null || newCachedAttrs.length == 0) {
                        throw new AttributeNotFoundException(objectName.toString()+ " : no such attribute :" +attrName);
                    }
                    // The entry is read again after the remote call, because a concurrent update
                    // may have filled it meanwhile. Only if it is still uninitialized is the
                    // server reply merged, with notification, and returned.
                    cachedAttr = getCachedAttribute(attrName);
                    if (! cachedAttr.isInitialized()) {
                        updateCachedAttribute(newCachedAttrs[0],true,false);
                        cachedAttr = newCachedAttrs[0];
                    }
                    long duration=System.currentTimeMillis()-startTime;
                    serverCacheReadAttrDuration.addSample(duration);
                    logger.logp(
                            Level.FINEST,
                            LOG_CLASS,
                            "getAttribute",
                            "Accessing server cache for {0} attribute {1} duration (millis) {2}",
                            new Object[] {objectName,attrName,new Long(duration)});
                } catch (InstanceNotFoundException infe) {
                    // The error is recorded on the local entry. InstanceNotFoundException is a
                    // checked exception, so the translation below wraps it in MBeanException.
                    cachedAttr.setException(infe);
                }
            }
            
        } else { //cache entry is initialized

            // Reached only for initialized entries; the value is withheld rather than returned
            // stale.
            if (isCachedAttributeTimeout(cachedAttr)) {
                throw new MBeanException(
                        new AttributeNotInitializedException(attrName+" too old")
                        );
            }
        }
        
        // Declared JMX exceptions are rethrown as they are, runtime wrappers are unwrapped to
        // their targets, other checked exceptions are wrapped in MBeanException, and non-Exception
        // throwables are wrapped in RuntimeException. The wrapper types are tested before
        // RuntimeException because they extend it.
        if (cachedAttr.getException() != null) {
            Throwable exception = cachedAttr.getException();
            if (exception instanceof AttributeNotInitializedException) {
                throw new MBeanException(
                        (AttributeNotInitializedException)exception);
            } else if (exception instanceof AttributeNotFoundException) {
                throw (AttributeNotFoundException) exception;
            } else if (exception instanceof MBeanException) {
                throw (MBeanException) exception;
            } else if (exception instanceof ReflectionException) {
                throw (ReflectionException) exception;
            } else if (exception instanceof RuntimeMBeanException) {
                throw ((RuntimeMBeanException) exception).getTargetException();
            } else if (exception instanceof RuntimeOperationsException) {
                throw ((RuntimeOperationsException) exception).getTargetException();
            } else if (exception instanceof RuntimeErrorException) {
                throw ((RuntimeErrorException) exception).getTargetError();
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            } else if (exception instanceof Exception) {
                throw new MBeanException((Exception) exception);
            } else {
                throw new RuntimeException(exception.toString(),exception);
            }
        }
        return cachedAttr.getValue();
    }

    public synchronized void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public synchronized void setClientCacheManagerMBean(ClientCacheManager clientCacheManager) {
        this.clientCacheManager = clientCacheManager;
    }
    
    public synchronized void setObjectMarshaller(ObjectMarshaller objectMarshaller) {
        this.objectMarshaller = objectMarshaller;
    }
    
    /**
     * Passing null here turns client persistence off for all later calls.
     */
    public synchronized void setPersistenceToolkit(CachePersistenceToolkit persistenceToolkit) {
        this.persistenceToolkit = persistenceToolkit;
    }
    
    /**
     * Writes go to the server only; the local entry changes only through the server's reply. If
     * the server is unreachable, the method throws MBeanException wrapping IOException and makes
     * no remote call.
     */
    public void setAttribute(Attribute attribute) throws
    AttributeNotFoundException,
    InvalidAttributeValueException,
    MBeanException,
    ReflectionException {
        /*
         * exceptions raised on the server are expected to be stored
         * in the returned CachedAttribute and rethrown here
         */

        ServerCacheManagerMBean scm = cmbsc.getServerCacheManager();
        if (scm == null ||
                clientCacheManager.getServerStatus().equals("OFFLINE")) {

            //this exception is used by the client and should be consistent
            throw new MBeanException(new IOException("unable to connect to server - cannot set " +
                    attribute.getName() + " of "+ objectName + " to " + attribute.getValue()));
        }

        long startTime=System.currentTimeMillis();
        Throwable exception=null;

        try {
            CachedAttribute attr = new CachedAttribute();
            attr.setName(attribute.getName());
            attr.setValue(attribute.getValue());
            attr.setInitialized(true);
            CachedAttribute[] newCachedAttrs = scm.setCachedAttributes(objectName,new CachedAttribute[]{attr});
            // A reply that is not exactly one element leaves the cache untouched, and so does a
            // refused write, whose reply carries the MBean's exception.
            if (newCachedAttrs.length == 1) {
                exception = newCachedAttrs[0].getException();
                if (exception == null)
                    updateCachedAttribute(newCachedAttrs[0],true,false);
            }
        } catch (Exception e) {
            //store to get exception from cache
            exception = e;
        }
        
        // When neither the call nor the reply reported an error, the local entry's own exception
        // is checked, so a write whose reply did not replace the entry can still surface the error
        // the entry holds.
        if (exception == null) {
            CachedAttribute cachedAttr = getCachedAttribute(attribute.getName());
            exception = cachedAttr.getException();
        }
        serverCacheWriteAttrDuration.addSample(System.currentTimeMillis()-startTime);

        if (exception != null) {
            if (exception instanceof AttributeNotInitializedException) {
                // The stored exception object may be shared by many calls, so its stack trace is
                // refilled to point at this call before it is wrapped.
                exception.fillInStackTrace();
                throw new MBeanException(
                        (AttributeNotInitializedException)exception);
            } else if (exception instanceof AttributeNotFoundException) {
                throw (AttributeNotFoundException) exception;
            } else if (exception instanceof MBeanException) {
                throw (MBeanException) exception;
            } else if (exception instanceof ReflectionException) {
                throw (ReflectionException) exception;
            } else if (exception instanceof RuntimeMBeanException) {
                throw ((RuntimeMBeanException) exception).getTargetException();
            } else if (exception instanceof RuntimeOperationsException) {
                throw ((RuntimeOperationsException) exception).getTargetException();
            } else if (exception instanceof RuntimeErrorException) {
                throw ((RuntimeErrorException) exception).getTargetError();
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            } else if (exception instanceof IOException) {
                // An IOException from the remote call is wrapped the same way as any other checked
                // exception.
                throw new MBeanException((IOException) exception);
            } else if (exception instanceof Exception) {
                throw new MBeanException((Exception) exception);
            } else {
                throw new RuntimeException(exception.toString(),exception);
            }
        }
    }

    /**
     * Throws UnsupportedOperationException for every operation, so MBean operations cannot run
     * through the cache.
     */
    public Object invoke(String operationName, Object[] params, String[] signature) throws
        MBeanException,
        ReflectionException {
        //operations are not supported:
        //there is no mechanism to notify clients about cache entries
        //that change as a result of operations

        throw new UnsupportedOperationException("invoke is not supported in cache environment");
    }

    /*
     * Public API for the Client to refresh the cached attributes
     *
     */
    public CachedAttribute[] refreshCachedAttributes(String[] attributes) throws InstanceNotFoundException,IOException {
        // Asks the server to refresh the named attributes and merges each returned entry, which
        // notifies listeners only for entries whose merge counts as a change. Throws IOException
        // without calling out when the server is unreachable.
        ServerCacheManagerMBean scm = cmbsc.getServerCacheManager();
        if (scm == null ||
                clientCacheManager.getServerStatus().equals("OFFLINE")) {
            throw new IOException("unable to connect to server");
        }

        CachedAttribute[] newCachedAttrs = scm.refreshCachedAttributes(objectName,attributes);

        for (int i = 0; i < newCachedAttrs.length; i++) {
            updateCachedAttribute(newCachedAttrs[i],true,false);
        }
        return newCachedAttrs;
    }

    /*
     * Public API for the Client to refresh all the cached attributes
     *
     */
    public CachedAttribute[] refreshAllCachedAttributes(boolean forced) throws InstanceNotFoundException,IOException {
        ServerCacheManagerMBean scm = cmbsc.getServerCacheManager();
        if (scm == null ||
                clientCacheManager.getServerStatus().equals("OFFLINE")) {
            throw new IOException("unable to connect to server");
        }

        CachedAttribute[] newCachedAttrs = null;
        // forced selects the server's forced refresh and is also passed to the merge, so listeners
        // hear about every refreshed value even when it is unchanged.
        if (forced) {
            newCachedAttrs = scm.refreshAllCachedAttributesForced(objectName);
        } else {
            newCachedAttrs = scm.refreshAllCachedAttributes(objectName);
        }

        for (int i = 0; i < newCachedAttrs.length; i++) {
            //update existing entries with the refreshed values,
            //a forced refresh always sends notifications
            updateCachedAttribute(newCachedAttrs[i],true,forced);
        }
        return newCachedAttrs;
    }

    /**
     * The JMX signature declares no checked exceptions, so an unreachable server is reported as a
     * RuntimeException wrapping IOException.
     */
    public AttributeList setAttributes(AttributeList attributes) {
        ServerCacheManagerMBean scm = cmbsc.getServerCacheManager();
        if (scm == null ||
                clientCacheManager.getServerStatus().equals("OFFLINE")) {
            //this exception is used by the client and should be consistent
            throw new RuntimeException(new IOException("unable to connect to server - cannot set attributes on "
                    + objectName ));
        }

        /*
         * convert to CachedAttribute[] and call setCachedAttributes()
         */
        Set cachedAttrSet = new HashSet();
        // The request is built as a set, so the order sent to the server follows the set's
        // iteration order, not the order of the input list.
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            CachedAttribute attr = new CachedAttribute();
            attr.setName(attribute.getName());
            attr.setValue(attribute.getValue());
            attr.setInitialized(true);
            cachedAttrSet.add(attr);
        }

        long startTime=System.currentTimeMillis();
        
        AttributeList retval = new AttributeList();
        //call the server
        try {
            CachedAttribute[] newCachedAttributes = scm.setCachedAttributes(objectName,
                (CachedAttribute[]) cachedAttrSet.toArray(new CachedAttribute[0]));
            // Only replies without an exception update the cache and appear in the result; failed
            // attributes are simply left out of the returned list, as setAttributes results list
            // only successful writes.
            for (int index = 0; index < newCachedAttributes.length; index++) {
                if (newCachedAttributes[index].getException() == null) {
                    updateCachedAttribute(newCachedAttributes[index],true,false);
                    retval.add(new Attribute(
                            newCachedAttributes[index].getName(),
                            newCachedAttributes[index].getValue()));
                }
            }
        } catch (Exception e) {
            //this should only happen in case of remote call problems
            //all server side exceptions are returned with CachedAttribute[]
            //and leave the cache entry as it was
        }
        // Recorded even when the remote call failed, so the gauge also includes failed attempts.
        serverCacheWriteMultAttrDuration.addSample(System.currentTimeMillis()-startTime);

        return retval;
    }

    public synchronized MBeanInfo getMBeanInfo() {
        return mbeanInfo;
    }

    public synchronized void setMBeanInfo(MBeanInfo mbeanInfo) {
        this.mbeanInfo = mbeanInfo;
    }

    public boolean isAttributeCached(String attrName) {
        return cachedMBeanData.isAttributeCached(attrName);
    }
    
    /**
     * Returns true only for an initialized, exception-free entry. A volatile policy with a
     * positive factor expires the value after timestamp + offset + interval × factor; for example,
     * 10000 + 500 + 2000 × 3 = 16500, so a read at 17000 is too old. Otherwise an "exception"
     * connection-loss policy expires it while the server is offline and the connection enables
     * that behaviour.
     */
    private boolean isCachedAttributeTimeout(CachedAttribute cachedAttr) {
        if (! cachedAttr.isInitialized()) {
            return false;
        }
        
        if (cachedAttr.getException() != null) {
            return false;
        }
        
        AttributeCachingPolicy attrPolicy = getDefaultCachingPolicy(cachedAttr.getName());
        
        int timeToLiveFactor = cmbsc.getAttributeTimeToLiveFactor();
        
        //cached value might become too old
        if (attrPolicy != null && attrPolicy.isVolatile() && timeToLiveFactor > 0) {
            long validTime = cachedAttr.getTimeStamp() + cmbsc.getTimeOffset() + 
                    attrPolicy.getRefreshInterval()*timeToLiveFactor;
            if (new Date().getTime() > validTime) {
                return true;
            }
        } else if (attrPolicy != null && "exception".equals(attrPolicy.getOnConnectionLoss())) {
            if (clientCacheManager.getServerStatus().equals("OFFLINE") &&
                    cmbsc.isExceptionOnConnectionLossEnabled()) {
                return true;
            }
            
        }
        
        return false;
        
    }

    /**
     * Builds a partial result. Fresh cached values are returned directly, uninitialized attributes
     * with blocking policies are fetched in one batched server call, and anything else (errors,
     * expired values, non-blocking misses) is omitted. Cached values come first in the result,
     * followed by fetched ones.
     */
    public AttributeList getAttributes(String[] attributeNames) {
 
        AttributeList result = new AttributeList(attributeNames.length);
        
        //get all attributes that need blocking get
        Set forcedCachedAttrSet = new HashSet();

        for (int i = 0; i < attributeNames.length; i++) {
            
            CachedAttribute cachedAttr = getCachedAttribute(attributeNames[i]);

            if (cachedAttr.isInitialized()) {
                if (cachedAttr.getException() == null && ! isCachedAttributeTimeout(cachedAttr)) {
                        result.add(new Attribute(
                            attributeNames[i],
                            cachedAttr.getValue()));
                }
            }
            else {
                AttributeCachingPolicy attrPolicy = getDefaultCachingPolicy(attributeNames[i]);
                //cached value may not be valid
                if (attrPolicy != null && attrPolicy.isBlocked()) {
                    //group them into a set and do one call to the server for all of them
                    forcedCachedAttrSet.add(attributeNames[i]);
                }
            }
        }
        
        if (! forcedCachedAttrSet.isEmpty()) {
            //do one call to speed things up
            long startTime=System.currentTimeMillis();
            try {
                
                CachedAttribute[] newCachedAttrs = cmbsc.getServerCacheManager().getCachedAttributes(
                    objectName,(String[])forcedCachedAttrSet.toArray(new String[0]));
                
                for (int i = 0; i < newCachedAttrs.length; i ++) {
                    // Every reply is merged into the cache, with notification, even when it
                    // carries an exception, so the error is kept for later reads; only
                    // exception-free replies are added to the result.
                    updateCachedAttribute(newCachedAttrs[i],true,false);
                    if (newCachedAttrs[i].getException() == null) {
                        result.add(new Attribute(
                                newCachedAttrs[i].getName(),
                                newCachedAttrs[i].getValue()));
                    }
                }
            } catch (Exception e) {
                //this should only happen in case of remote call problems
                //all server side exceptions are stored in cache entry and
                //so returned with CachedAttribute[]
            }
            long duration=System.currentTimeMillis()-startTime;
            serverCacheReadMultAttrDuration.addSample(duration);
            logger.finest("Accessing server cache for "+objectName+" "+forcedCachedAttrSet.size()+" attributes, duration (millis) "+duration);
        }

        return result;
    }

    /**
     * A failed registration is handled like a deregistration, so persisted rows for this MBean are
     * deleted.
     */
    public void postRegister(Boolean registrationDone) {
        if (! registrationDone.booleanValue()) {
            postDeregister();
        }
    }

    /**
     * Ignores the proposed name and registers under the name set beforehand.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        return objectName;
    }

    public void preDeregister() throws Exception {
        //nothing to do
    }

    /**
     * Deletes all rows for this connection and object name, asynchronously, through a scheduled
     * task.
     */
    public void postDeregister() {
        //remove all persisted attributes
        if (persistenceToolkit != null) {
            removeCachedAttributes();
        }
    }
    
    /**
     * This should only be called for notifications received from
     * the cache manager and not from the local client, to avoid
     * "forward loop". This will update the internal cache with the
     * attribute values present with the notification and also it will
     * notify listeners if the attribute changed value or for other type
     * of notifications.
     */
    public void forwardNotification(Notification notification, Object handback) {
        Notification notif = notification;
        CachedAttribute cachedAttr = null;

        // Dispatches on type. Attribute changes update the cache and may rebuild the notification;
        // MBeanInfo and policy changes are passed on unchanged; the generic forwarded type is
        // unwrapped; any other type is dropped.
        String type = notification.getType();
        if (type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE)) {

            AttributeChangeNotification attrNotification = (AttributeChangeNotification) notification;
            String attrName = attrNotification.getAttributeName();

            logger.logp(
                    Level.FINER,
                    LOG_CLASS,
                    "forwardNotification",
                    "attribute change notification received for attribute \"{0}\" of MBean \"{1}\"; updating cache",
                    new Object[]{attrName,objectName}
                    );

            Object oldAttrValue = null;
            CachedAttribute newCachedAttr = null; 
            // The marshaller decides the wire form of the new value: CompositeData when one is
            // configured, a CachedAttribute otherwise.
            if (objectMarshaller != null) {
                //has been marshalled
                newCachedAttr = CachedAttribute.from((CompositeData)attrNotification.getNewValue(),objectMarshaller);
            } else {
                //as is
                newCachedAttr = (CachedAttribute)attrNotification.getNewValue();
            }
            
            cachedAttr = getCachedAttribute(attrName);
            // With an existing entry, the old value is captured before merging. The merge runs
            // without notification because this method sends its own, and an unchanged merge ends
            // here with nothing forwarded. The entry is re-read afterwards to get the stored
            // object.
            if (cachedAttr != null) {
                oldAttrValue = cachedAttr.getValue();
                if (! updateCachedAttribute(newCachedAttr,false,false)) {
                    //not updated, nothing changed
                    return;
                }
                cachedAttr = getCachedAttribute(attrName);
            }

            //handle notification
            
            Object userData = notification.getUserData();
            // userData may carry the original notification, as a marshalled String when a
            // marshaller exists or as a Notification object; a decode failure or any other type
            // falls back to building one here.
            if (userData != null) {
                if (userData instanceof String && objectMarshaller != null) {
                    try {
                        notif = (Notification)objectMarshaller.decode((String)userData);
                    } catch (Exception e) {
                        // unable to decode
                        logger.logp(
                                Level.FINE,
                                LOG_CLASS,
                                "forwardNotification",
                                "unable to deserialize the userData: "+userData,
                                e);
                        notif = null;
                    }
                } else if (userData instanceof Notification) {
                    notif = (Notification)userData;
                } else {
                    // unable to decode
                    logger.logp(
                            Level.FINE,
                            LOG_CLASS,
                            "forwardNotification",
                            "userData is neither a marshalled String nor a Notification");
                    notif = null;
                }
            } else {
                //no original notification available, build one below
                notif = null;
            }

            if (notif == null) {
                // A notification can be rebuilt only from a cached, exception-free entry;
                // otherwise nothing is sent.
                if ( cachedAttr == null || cachedAttr.getException() != null) {
                    //no oldValue !
                    return;
                }

                // The rebuilt notification keeps the server's sequence number, message, name and
                // type, and uses the entry's timestamp shifted by the clock offset, the old value
                // captured before the merge, and the new cached value.
                notif = new AttributeChangeNotification(
                    objectName,
                    attrNotification.getSequenceNumber(),
                    cachedAttr.getTimeStamp() + cmbsc.getTimeOffset(),
                    attrNotification.getMessage(),
                    attrNotification.getAttributeName(),
                    attrNotification.getAttributeType(),
                    oldAttrValue,cachedAttr.getValue()
                    );
                
            } else {
                // The original notification's timestamp is moved to the local clock, using the
                // entry's timestamp when there is an entry and the notification's own timestamp
                // otherwise, each plus the offset.
                if (cachedAttr != null) {
                    notif.setTimeStamp(cachedAttr.getTimeStamp() + cmbsc.getTimeOffset());
                } else {
                    notif.setTimeStamp(notif.getTimeStamp() + cmbsc.getTimeOffset());
                }
            }

            attrChangeForwardNotificationCnt.incrementValue();
            
        } else if (type.equals("cached.mbean.info.changed")) {
            
            //nothing to do
            mbeanInfoChangeForwardNotificationCnt.incrementValue();
        } else if (type.equals("cached.mbean.policies.changed")) {
            
            //nothing to do
        } else {
            // Only the forwarded wrapper type continues past this point; other unknown types are
            // logged at FINE and dropped.
            if (! notification.getType().equals(
                    "com.sun.cacao.cached.notification.forwarded")) {
                logger.logp(
                        Level.FINE,
                        LOG_CLASS,
                        "forwardNotification",
                        "unexpected notification type, skipping : {0}",
                        notification);
                return;
            }

            Object userData = notification.getUserData();
            // The wrapper carries the real notification in userData. A null userData sends the
            // wrapper itself, while an undecodable payload or one of another type drops the
            // notification.
            if (userData != null) {
                if (userData instanceof String && objectMarshaller != null) {
                    try {
                        notif = (Notification)objectMarshaller.decode((String)userData);
                    } catch (Exception e) {
                        //unable to decode, we cannot make any guess here
                        //cannot proceed
                        logger.logp(
                                Level.FINE,
                                LOG_CLASS,
                                "forwardNotification",
                                "unable to deserialize the userData: "+userData,
                                e);
                        return;
                    }
                } else if (userData instanceof Notification) {
                    notif = (Notification)userData;
                } else {
                    //unable to decode, we cannot make any guess here
                    //cannot proceed
                    logger.logp(
                            Level.FINE,
                            LOG_CLASS,
                            "forwardNotification",
                            "userData is neither a marshalled String nor a Notification");
                    return;
                }
            }

            otherForwardNotificationCnt.incrementValue();
        }

        logger.logp(
                Level.FINER,
                LOG_CLASS,
                "forwardNotification",
                "sending notification: {0}",
                notif);
        
        // Reached with the original incoming notification for the MBeanInfo and policy change
        // types, and with the rebuilt or unwrapped one otherwise; delivery goes to listeners
        // registered on this proxy.
        sendNotification(notif);
        
    }

    /**
     * The sequence number is taken under notifLock and the send happens outside it. The source is
     * this proxy rather than the object name, and userData carries the new MBeanInfo.
     */
    void sendMBeanInfoChanged(MBeanInfo mbeanInfo) {

        long timestamp = System.currentTimeMillis();
        
        //increment sequence number
        long seq;
        synchronized (notifLock) {
            seq = seqNumber++;
        }
        
        Notification n = new Notification(
                "cached.mbean.info.changed",
                this,
                seq, 
                timestamp,
                "MBeanInfo changed");
        n.setUserData(mbeanInfo);
        
        sendNotification(n);
    }
    
    /**
     * Only initialized, exception-free values are announced. The notification is built under
     * notifLock so sequence numbers follow creation order, and the server timestamp is converted
     * with the clock offset.
     */
    void sendAttributeChanged(CachedAttribute cachedAttr,Object oldAttrValue) {
        
        //make sure it is initialized and there is no exception linked
        if (cachedAttr.isInitialized() && cachedAttr.getException() == null) {
 
            //send notification to local clients
            
            AttributeChangeNotification attrChangeNotification;

            synchronized (notifLock) {
                attrChangeNotification = new AttributeChangeNotification(
                        objectName,
                        seqNumber++,
                        cachedAttr.getTimeStamp() + cmbsc.getTimeOffset(),
                        "attribute "+cachedAttr.getName()+" changed",
                        cachedAttr.getName(),
                        cachedAttr.getType(),
                        oldAttrValue,
                        cachedAttr.getValue()
                        );
                //proceed with send outside of the lock
            }
            // The level check avoids building the argument array when FINEST is off.
            if (logger.isLoggable(Level.FINEST)) {
                logger.log( 
                        Level.FINEST,
                        "Generating attribute change notification for {0} attribute {1}",
                        new Object[] {objectName,cachedAttr.getName()});
            }
            sendNotification(attrChangeNotification);
            attrChangeNotificationCnt.incrementValue();
        }
    }
    
    /**
     * Schedules an immediate task that deletes every row matching this connection and object name.
     * Failures are logged at INFO and not retried, and the gauge is sampled either way.
     */
    private void removeCachedAttributes() {
        clientCacheManager.schedulePersistenceTask(new TimerTask() {
            public void run() {
                logger.logp(Level.FINEST,
                        LOG_CLASS,
                        "removeCachedAttributes",
                        "removing cached attributes of MBean \"{0}\" from persistence",
                        objectName);
                long startTime=System.currentTimeMillis();
                
                try {
                    Map keyValues = new HashMap();
                    keyValues.put("connectionID",connectionID);
                    keyValues.put("objectName",objectName);
                    persistenceToolkit.deleteCachedAttributes(keyValues);
                } catch (Exception exception) {
                    logger.logp(Level.INFO,
                            LOG_CLASS,
                            "removeCachedAttributes",
                            "error removing cached attributes for MBean \"" +
                            objectName + "\" from persistence",
                            exception);
                }
                
                deleteFromStorageDuration.addSample(System.currentTimeMillis()-startTime);
            }
        },0);
    }

    /**
     * The handback is read by name when the task runs, not taken from the passed entry, so a store
     * that finished after scheduling is deleted as well.
     */
    private void removeCachedAttribute(final CachedAttribute cachedAttr) {
        clientCacheManager.schedulePersistenceTask(new TimerTask() {
            public void run() {
                logger.logp(Level.FINEST,
                        LOG_CLASS,
                        "removeCachedAttributes",
                        "removing cached attribute {1} of MBean \"{0}\" from persistence",
                        new Object[]{objectName, cachedAttr.getName()});
                
                long startTime=System.currentTimeMillis();
                try {
                    //retrieve last handback
                    Object handback = cachedMBeanData.getCachedAttributeHandback(cachedAttr.getName());
                    
                    // Without a handback nothing was stored, so the task returns before deleting
                    // or sampling the gauge.
                    if (handback == null) {
                        logger.logp(
                                Level.FINEST,
                                LOG_CLASS,
                                "removeCachedAttributes",
                                "cached attributes of MBean \"{0}\" is not persisted",
                                new Object[]{objectName, cachedAttr.getName()});
                        return;
                    }
                    
                    Map keyValues = new HashMap();
                    keyValues.put("handback",handback);
                    //remove from persistence
                    persistenceToolkit.deleteCachedAttributes(keyValues);
                    
                    // The handback is cleared after deletion, so a later store passes null instead
                    // of the deleted key.
                    cachedMBeanData.setCachedAttributeHandback(cachedAttr.getName(),null);
                    
                } catch (Exception exception) {
                    logger.logp(Level.INFO,
                            LOG_CLASS,
                            "removeCachedAttributes",
                            "error removing cached attributes for MBean \"" +
                            objectName + "\" from persistence",
                            exception);
                }
                
                deleteFromStorageDuration.addSample(System.currentTimeMillis()-startTime);               
            }
        },0);
    }
    
    /**
     * Schedules an immediate task that writes the entry's fields as they are when the task runs,
     * together with the current handback. The returned handback is saved for later updates and
     * deletes.
     */
    private void storeCachedAttribute(final CachedAttribute cachedAttr) {
        clientCacheManager.schedulePersistenceTask(new TimerTask() {
            public void run() {
                logger.logp(
                        Level.FINEST,
                        LOG_CLASS,
                        "storeCachedAttribute",
                        "storing cached attribute \"{0}\" of MBean \"{1}\" to persistence",
                        new Object[] {cachedAttr.getName(), objectName});
                
                long startTime=System.currentTimeMillis();
                try {
                    //retrieve last handback
                    Object handback =
                        cachedMBeanData.getCachedAttributeHandback(cachedAttr.getName());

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

                    Object newHandback = persistenceToolkit.storeCachedAttribute(cachedAttrDO);

                    //update handback
                    if (newHandback != handback) {
                        synchronized (cacheUpdateLock) {
                            cachedMBeanData.setCachedAttributeHandback(cachedAttr.getName(),newHandback);
                        }
                    }

                } catch (Exception exception) {
                    logger.logp(Level.INFO,
                            LOG_CLASS,
                            "storeCachedAttribute",
                            "error storing cached values for attribute \"" +
                            cachedAttr.getName() + "\" of MBean \"" +
                            objectName + "\"",
                            exception);
                }
                
                saveToStorageDuration.addSample(System.currentTimeMillis()-startTime);
            }
        },0);
    }
    
    /**
     * Merges a server entry only when a local entry exists and the new one is initialized. A
     * changed value, or any value under a volatile policy, replaces the entry and returns true,
     * persisting only on a real change. An equal value with a newer timestamp replaces the entry
     * silently, and only when the server side is persistent.
     */
    private boolean updateCachedAttribute(CachedAttribute newCachedAttr,
        boolean sendNotification,boolean forced) {
        CachedAttribute cachedAttr=null;
        Object oldAttrValue = null;
        boolean attributeChanged = false;

        synchronized (cacheUpdateLock) {        
            //gather latest into local so that we do not hold the lock while sending client notifications
            cachedAttr = getCachedAttribute(newCachedAttr.getName());
            AttributeCachingPolicy attrPolicy = getDefaultCachingPolicy(newCachedAttr.getName());
            
            if (cachedAttr != null &&
                    newCachedAttr != null &&
                    newCachedAttr.isInitialized()) {
                
                oldAttrValue = cachedAttr.getValue();
                //notification is sent for changed value
                boolean valueChanged = ! cachedAttr.equals(newCachedAttr); 
                
                // Example: a volatile attribute that arrives with an equal value is still replaced
                // and reported as changed, so listeners are notified, but valueChanged is false
                // and it is not persisted.
                if (valueChanged || (attrPolicy != null && attrPolicy.isVolatile())) {
                    
                    attributeChanged = true;
                    
                    //persist only when the value changed
                    setCachedAttribute(newCachedAttr,valueChanged);
                } else if (newCachedAttr.getTimeStamp() > cachedAttr.getTimeStamp()) {
                    
                    //same value with a more recent timestamp:
                    //update the entry only if server has persistence
                    
                    if (cmbsc.isServerSidePersistent()) {
                        setCachedAttribute(newCachedAttr,true);
                    }
                }
            }
        } //end sync

        // Outside the lock, a change or a forced refresh sends a notification unless the new entry
        // carries an exception. A forced one also goes out when nothing was replaced, with a null
        // old value if no entry existed.
        if (sendNotification && (attributeChanged || forced)) {
            
            if (newCachedAttr.getException() == null) {
                sendAttributeChanged(newCachedAttr, oldAttrValue);
            } else {
                //do not send notifications for exceptions
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Not sending notification for attribute change since new value is an Exception for "+
                            objectName+" attribute "+newCachedAttr.getName());
                }
            }
        }

        // Only the replaced-as-changed case reports true; forwardNotification relies on false to
        // drop unchanged notifications.
        return attributeChanged;
    }
    
}
