/*
 * Batches caching-policy changes for MBeans and pushes them to a server cache manager from a
 * task-pool thread. Callers queue per-name policy changes or whole-name resyncs while holding the
 * pendingPolicies lock. schedule() adds this task to the pool at most once, and execute() then
 * drains the queues in batches until they are empty. Queued resyncs are handled first, then plain
 * changes, then synchro changes, which are sent with resetOthers true. start must run before
 * anything is queued, because changes are dropped while no task pool is set; terminate detaches
 * everything and the running loop returns at its next check of thread, scm or ccm.
 */
package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.CanonicalObjectCache;
import com.sun.cacao.cached.impl.server.ScheduledTask;
import com.sun.cacao.cached.impl.server.ServerCacheManager;
import com.sun.cacao.cached.impl.server.ServerCacheManagerMBean;
import com.sun.cacao.cached.impl.server.Task;
import com.sun.cacao.cached.impl.server.TaskPool;
import com.sun.cacao.common.instrum.Gauge;
import com.sun.cacao.common.instrum.Statistics;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class CachingPoliciesSynchronization implements Task {
    private static final Logger logger =
            Logger.getLogger(CachingPoliciesSynchronization.class.getPackage().getName());
    private static Gauge cachingPoliciesObjectSynchroGauge;
    private static Gauge cachingPoliciesUpdateSynchroGauge;
    private static Gauge cachingPoliciesUpdateGauge;

    class CachingPoliciesSyncEntry {
        AttributeCachingPolicyMap acp;
        boolean synchro;
    }
    static {
        // These gauges belong to the class, so samples from every instance go into the same
        // statistics; each sample records the batch size and the elapsed milliseconds.
        Statistics ins = Statistics.getInstance();
        cachingPoliciesObjectSynchroGauge = ins.createGauge(
            "cached.client.cpsynchro.objectSynchroTime");
        cachingPoliciesUpdateSynchroGauge = ins.createGauge(
            "cached.client.cpsynchro.updateSynchroTime");
        cachingPoliciesUpdateGauge = ins.createGauge(
            "cached.client.cpsynchro.updateTime");
    }

    /**
     * Maps an ObjectName to the merged policy map for a plain change; insertion order makes
     * batches drain first-in first-out. Its monitor guards all three queues and runningQueueSize.
     */
    private final LinkedHashMap pendingPolicies =
            new LinkedHashMap();
    /**
     * Holds the changes that must be sent with resetOthers true; queueCachingPolicyChange keeps
     * each name in at most one of the two maps.
     */
    private final LinkedHashMap pendingPoliciesSynchro =
            new LinkedHashMap();
    /**
     * Names waiting for a full resync through doSynchronize; while a name is here,
     * queueCachingPolicyChange ignores changes for it.
     */
    private final LinkedHashSet pendingObjectSynchro =
            new LinkedHashSet();
    /**
     * Number of entries taken out of the queues for the batch in progress, so getChangeQueueSize
     * still counts them until the next loop pass resets it.
     */
    private int runningQueueSize = 0;
    /**
     * Upper bound on the entries sent per call; for example, 120 pending plain changes go out as
     * batches of 50, 50 and 20.
     */
    int maxBulkLength = 50;
    volatile ServerCacheManagerMBean scm;
    volatile ClientCacheManagerMBean ccm;
    volatile MBeanServerConnection mbeanServer;
    /**
     * The thread inside execute; loops compare against it so that terminate, which sets it to
     * null, or a newer execute run makes the older loop return.
     */
    volatile Thread thread;
    private TaskPool taskPool;
    /**
     * schedule() adds the task only when status is neither WAITING nor RUNNING, and then sets WAITING, so repeated
     * calls do not add it twice. The task pool changes status through setStatus.
     */
    int status = UN_SCHEDULED;

    /**
     * Set once the bulk call fails with a ReflectionException cause; from then on each name is
     * sent on its own. start resets it.
     */
    boolean useBackward = false;

    /**
     * If already started, terminate first drops the queued changes and stops the old run; the new
     * managers are then stored and the task is scheduled.
     */
    public void start(CachedMBeanServerConnection cmsc, TaskPool t) {
        if (taskPool!=null)
            terminate();
        ccm = cmsc.getClientCacheManager();
        scm = cmsc.getServerCacheManager();
        taskPool = t;
        this.mbeanServer = cmsc;
        useBackward = false;
        schedule();
    }

    public void terminate() {
        Thread t;
        t = thread;
        // Nulling scm, ccm and thread under the lock makes execute and doSynchronize return at
        // their next check; the interrupt only wakes a thread that is blocked.
        synchronized(pendingPolicies) {
            pendingPolicies.clear();
            pendingPoliciesSynchro.clear();
            scm = null;
            ccm = null;
            thread = null;
            taskPool = null;
            if (t!=null)
                t.interrupt();
        }
    }

    /**
     * Merges with any change already queued for the name: a synchro change replaces it, and a
     * plain change is added to a new copy of it. For example, queued plain {a:1} plus plain {b:2}
     * gives {a:1,b:2} as a plain change, while plain {b:2} on a queued synchro entry stays
     * synchro.
     */
    public void queueCachingPolicyChange(ObjectName on,
            AttributeCachingPolicyMap pol, boolean synchro) {
        if ((on==null) || (pol==null))
            throw new IllegalArgumentException("Null argument");
        // An empty synchro change is still queued, because it is sent with resetOthers true.
        if ((pol.size()==0) && (!synchro))
            return; // nothing's changed
        synchronized(pendingPolicies) {
            // Dropped after terminate, or when a resync of the name is pending, since
            // doSynchronize re-reads that name's policies anyway.
            if ((taskPool==null) || (pendingObjectSynchro.contains(on)))
                return;
            AttributeCachingPolicyMap current;
            if (pendingPolicies.containsKey(on)) {
                current = (AttributeCachingPolicyMap) pendingPolicies.remove(on);
                if (synchro) {
                    current = pol;
                } else {
                    current = new AttributeCachingPolicyMap(current);
                    current.putAll(pol);
                }
            } else if (pendingPoliciesSynchro.containsKey(on)) {
                current = (AttributeCachingPolicyMap) pendingPoliciesSynchro.remove(on);
                if (synchro) {
                    current = pol;
                } else {
                    current = new AttributeCachingPolicyMap(current);
                    current.putAll(pol);
                    synchro = true;
                }
            } else {
                current = pol;
            }
            current =
                (AttributeCachingPolicyMap) CanonicalObjectCache.getCanonicalRef(current);
            if (synchro) {
                pendingPoliciesSynchro.put(on, current);
            } else {
                pendingPolicies.put(on, current);
            }
            schedule();
        }
    }

    /**
     * Only still-queued work is removed; a batch that execute has already taken out is still sent.
     */
    public void removeCachingPolicyChange(ObjectName on) {
        synchronized(pendingPolicies) {
            pendingPolicies.remove(on);
            pendingPoliciesSynchro.remove(on);
            pendingObjectSynchro.remove(on);
        }
    }

    /**
     * Queued changes for these names are discarded because the resync requeues whatever differs;
     * removing the whole set is harmless, as earlier names were already removed.
     */
    public void queueSynchronize(ObjectName[] cachedNames) {
        synchronized(pendingPolicies) {
            pendingObjectSynchro.addAll(Arrays.asList(cachedNames));
            // now remove an equivalent list from pending
            pendingPolicies.keySet().removeAll(pendingObjectSynchro);
            pendingPoliciesSynchro.keySet().removeAll(pendingObjectSynchro);
            schedule();
        }
    }
    /**
     * Includes the batch in progress, so the count does not drop to zero while a remote call is
     * still running.
     */
    public int getChangeQueueSize() {
        int i;
        synchronized(pendingPolicies) {
            i = pendingObjectSynchro.size() + pendingPolicies.size() +
                pendingPoliciesSynchro.size() + runningQueueSize;
        }
        return i;
    }

    /**
     * Compares a local hash per name with the hash from the server and queues a synchro change
     * where they differ; -1 from the server skips the name. If the hash call fails, every remote
     * hash counts as 0, so a non-empty local map whose hash is not 0 is requeued and an empty one,
     * which hashes as 0, is not.
     */
    private void doSynchronize(ObjectName[] cachedNames) {
        long[] mbeanPoliciesHash = null;
        try {
            if (scm==null)
                return;
            mbeanPoliciesHash =
                scm.getModifiedAttributeCachingPoliciesHashCodes(cachedNames);
        } catch (Exception e) {
            logger.log(Level.FINER, "Cannot use getModifiedAttributeCachingPoliciesHashCodes - " +
                "falling on full resync", e);
        }
        int modified = 0;
        for (int i=0; i<cachedNames.length; i++) {
            if (Thread.currentThread()!=thread)
                return;
            long remoteHash = 0;
            if (mbeanPoliciesHash!=null)
                remoteHash = mbeanPoliciesHash[i];
            if (remoteHash!=-1) {
                AttributeCachingPolicyMap m;
                try {
                    if (ccm==null)
                        return;
                    m =
                        ccm.getModifiedAttributeCachingPolicies(cachedNames[i]);
                }
                catch (InstanceNotFoundException ex) {
                    continue;
                }
                long hash = 0;
                if ((m!=null) && (!m.isEmpty()))
                    hash = m.hashCode();
                if ((m!=null) && (hash!=remoteHash)) {
                    logger.log(Level.FINEST, "Adding caching policies synchro for {0}: {1} ",
                        new Object[] {cachedNames[i], m.keySet()});
                    modified++;
                    // execute cleared pendingObjectSynchro before calling here, so this name is
                    // not blocked by the resync check.
                    queueCachingPolicyChange(cachedNames[i], m, true);
                }
            }
        }
        logger.log(Level.FINER, "Added {0} caching policies synchro to queue.", new Integer(modified));
    }

    /**
     * Locks this object rather than pendingPolicies; the status guard stops a second addTask while
     * the task is waiting or running.
     */
    private synchronized void schedule() {
        if ((taskPool!=null) && (status!=WAITING)
             && (status!=RUNNING)) {
            status = WAITING;
            taskPool.addTask(this);
        }
    }

    /**
     * Tries the bulk call first; an UndeclaredThrowableException caused by ReflectionException
     * switches to per-name calls for good. Any other exception reaches execute's catch.
     */
    private void backwardCompatibleModifyAttributeCachingPolicies(
            ObjectName[] objectNames, AttributeCachingPolicyMap[] newPolicies,
            boolean cascade, boolean resetOthers) {

        ServerCacheManagerMBean manager = scm;
        MBeanServerConnection mbs = mbeanServer;
        if (!useBackward) {
            try {
                manager.modifyAttributeCachingPolicies(objectNames,
                    newPolicies, true, resetOthers);
                return;
            } catch (UndeclaredThrowableException e) {
                if (e.getCause() instanceof ReflectionException)
                    useBackward=true;
                else throw e;
            }
        }
        // These checks only run on the per-name path.
        if ((objectNames==null) || (newPolicies==null))
            throw new IllegalArgumentException("Null array");
        int n = objectNames.length;
        if (newPolicies.length!=n)
            throw new IllegalArgumentException("Mismatching array lengthes");
        for (int i=0; i<n; i++) {
            com.sun.cacao.cached.ClientCacheManagerMBean cascadedCCM = null;
            ObjectName on = objectNames[i];
            // Names served by a cascaded client cache manager are set there under their uncascaded
            // name; all others go to scm.
            if (cascade)
                cascadedCCM = ServerCacheManager.getCascadedClientCacheManager(mbeanServer, on);

            // A failure for one name is ignored so the remaining names are still sent.
            try {
                if (cascadedCCM!=null) {
                    cascadedCCM.setAttributeCachingPolicies(
                        ServerCacheManager.getUncascadedObjectName(on),
                        newPolicies[i]);
                } else {
                    scm.setAttributeCachingPolicies(on, newPolicies[i]);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void execute() {
        thread = Thread.currentThread();
        try {
            ObjectName[] names;
            while(true) {
                AttributeCachingPolicyMap[] policies = null;
                boolean synchro = false;
                boolean objectSynchro = false;
                // The batch is removed from the queues under the lock, and the lock is released
                // before any remote call, so threads that queue changes are not blocked by slow
                // servers.
                synchronized(pendingPolicies) {
                    runningQueueSize = 0;
                    if (Thread.currentThread() != thread)
                        return;
                    if(pendingObjectSynchro.size() > 0) {
                        names = (ObjectName[])
                            (ObjectName[]) pendingObjectSynchro.toArray(new ObjectName[0]);
                        objectSynchro = true;
                        pendingObjectSynchro.clear();
                        runningQueueSize = names.length;
                    } else {
                        Map inputStack = pendingPolicies;
                        int n = pendingPolicies.size();
                        if (n==0) {
                            inputStack = pendingPoliciesSynchro;
                            // do synchro after!
                            synchro = true;
                            n = pendingPoliciesSynchro.size();
                        }
                        // All three queues are empty, so the loop ends; the finally block clears
                        // thread.
                        if (n==0)
                            return;
                        if (n>maxBulkLength)
                            n = maxBulkLength;
                        names = new ObjectName[n];
                        policies = new AttributeCachingPolicyMap[n];
                        Iterator it = inputStack.entrySet().iterator();
                        for (int i=0; i<n; i++) {
                            Map.Entry e = (Map.Entry) it.next();
                            names[i] = (ObjectName) e.getKey();
                            policies[i] = (AttributeCachingPolicyMap) e.getValue();
                            it.remove();
                        }
                        runningQueueSize = n;
                    }
                }
                if (scm==null)
                    return;
                if (objectSynchro) {
                    long t = System.currentTimeMillis();
                    doSynchronize(names);
                    cachingPoliciesObjectSynchroGauge.addSample(names.length,
                        System.currentTimeMillis()-t);
                } else {
                    try {

                        // we must not synchronize on pendingPolicies here!
                        long t = System.currentTimeMillis();
                        backwardCompatibleModifyAttributeCachingPolicies(names, policies, true, synchro);
                        if (synchro)
                            cachingPoliciesUpdateSynchroGauge.addSample(names.length,
                                System.currentTimeMillis()-t);
                        else
                            cachingPoliciesUpdateGauge.addSample(names.length,
                                System.currentTimeMillis()-t);

                    } catch (Throwable t) {
                        logger.log(Level.FINE, "Error modifying caching policies : {0}",
                            t.getMessage());
                    }
                }
            }
        } finally {
            thread = null;
            runningQueueSize = 0;
        }
    }

    // Task implementation
    @Override
    public ObjectName getObjectName() {
        return null;
    }

    /**
     * @return the task status
     */
    @Override
    public int getStatus() {
        return status;
    }

    /**
     * @param newStatus the task new status
     */
    @Override
    public void setStatus(int newStatus) {
        status = newStatus;
    }

    @Override
    public ScheduledTask getScheduledTask() { return null; }
    @Override
    public void setScheduledTask(ScheduledTask scheduledTask) { }
    @Override
    public String getGroup() { return null; }
}
