/*
 * Holds the attribute names one cached MBean proxy still has to load, and loads them in a single
 * pass when a TaskPool executor runs it. execute copies the names under the set's lock, asks the
 * proxy to refresh them, then reads each cached attribute back to collect the ones that failed. If
 * some failed and a retry is allowed, the task hands itself back to the proxy through
 * scheduleRetryTask; otherwise it calls forgetInitTask. status and scheduledTask are set from
 * outside, by ScheduledTask and TaskPool.
 */
package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.CachedAttribute;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

public class InitAttributesTask implements Task {
    private static Logger logger =
        Logger.getLogger(InitAttributesTask.class.getName());
    
    /**
     * ScheduledTask moves this to WAITING, and TaskPool's executors move it to RUNNING and then
     * TERMINATED; it starts as UN_SCHEDULED.
     */
    private int status = UN_SCHEDULED;
    private ScheduledTask scheduledTask = null;
    
    private ServerCachedMBeanProxy mbean = null;
    
    private String initPolicy = "none";
    private int initInterval = 0;
    private int retryCount = 0;
    /**
     * execute allows a retry only when this is above -1, so the default of -1 disables retries
     * even when retryCount is positive.
     */
    private int retryInterval = -1;
    
    private Set attrNames = new HashSet();
    
    /**
     * Stays null until the first execute, which is the condition
     * getInitializationFailedAttributeNames checks before returning it.
     */
    private Set failedAttrNames = null;
    
    private String group = null;
    
    public InitAttributesTask(ServerCachedMBeanProxy mbean, String initPolicy,
        int initInterval, int retryCount, int retryInterval) {
        
        this(mbean, Collections.EMPTY_SET, initPolicy, initInterval,
            retryCount, retryInterval);
    }
    
    /**
     * Copies the given names into this task's own set, so later changes to the caller's set have
     * no effect here. Duplicates collapse, and a null set makes addAll throw NullPointerException.
     */
    public InitAttributesTask(ServerCachedMBeanProxy mbean, Set attrNames,
        String initPolicy, int initInterval, int retryCount,
        int retryInterval) {
        
        this.mbean = mbean;
        this.attrNames.addAll(attrNames);
        this.initPolicy = initPolicy;
        this.initInterval = initInterval;
        this.retryCount = retryCount;
        this.retryInterval = retryInterval;
    }
    
    public String getInitPolicy() {
        return initPolicy;
    }
    
    public int getInitInterval() {
        return initInterval;
    }
    
    public int getRetryCount() {
        return retryCount;
    }
    
    public int getRetryInterval() {
        return retryInterval;
    }
    
    public ObjectName getObjectName() {
        return mbean.getObjectName();
    }
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public ScheduledTask getScheduledTask() {
        return scheduledTask;
    }
    
    public void setScheduledTask(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
    }
    
    /**
     * Returns the live set, not a copy; addAttribute, removeAttribute and execute all lock on this
     * same object.
     */
    public Set getAttributeNames() {
        return attrNames;
    }
    
    public void addAttribute(String attrName) {
        synchronized (attrNames) {
            attrNames.add(attrName);
        }
    }
    
    public void removeAttribute(String attrName) {
        synchronized (attrNames) {
            attrNames.remove(attrName);
        }
    }
    
    public Set getInitializationFailedAttributeNames() {
        if (failedAttrNames == null) {
            throw new IllegalStateException(
                    "Init task has not been executed yet: status=" + status);
        }
        return failedAttrNames;
    }
    
    public void execute() {
        boolean rescheduled = false;
        
        Set names;
        // Taking the snapshot under the set's lock lets the refresh and the loop below run without
        // holding it, and concurrent add or remove calls cannot disturb the iteration.
        synchronized (attrNames) {
            names = new HashSet(attrNames);
        }
        mbean.refreshCachedAttributes((String[]) names.toArray(
            new String[0]));
        
        // Every name starts as failed and only verified successes are removed, so a name for which
        // the proxy returns no CachedAttribute stays failed. Example: a is initialized with no
        // exception, b carries an exception and c is unknown, giving {b, c}.
        failedAttrNames = new HashSet(names);
        
        Iterator i = names.iterator();
        while (i.hasNext()) {
            String attrName = (String) i.next();
            CachedAttribute cachedAttr = mbean.getCachedAttribute(attrName);
            if (cachedAttr != null) {
                /*
                 * An attribute is successfully initialized if 1.
                 * CachedAttribute is initialized, 2. exception is null.
                 */
                if (cachedAttr.isInitialized()
                    && (cachedAttr.getException() == null)) {
                    failedAttrNames.remove(attrName);
                }
            }
        }
        if (!failedAttrNames.isEmpty()) {
            // A retry needs retries left and a non-negative interval. retryCount 2 with
            // retryInterval 500 reschedules; retryCount 0 takes the FINER branch; retryCount 3
            // with retryInterval -1 falls through to the FINE branch.
            if ((retryCount > 0) && (retryInterval > -1)) {
                logger.log(Level.FINEST,
                    "Rescheduling init task for {0} to retrieve attributes {1}. "
                    + "(Retries left = {2}, Retry interval = {3})",
                    new Object[] {getObjectName(), failedAttrNames,
                    new Integer(retryCount), new Integer(retryInterval)});
                mbean.scheduleRetryTask(this);
                rescheduled = true;
            } else if (retryCount <= 0) {
                logger.log(Level.FINER,
                    "Init task for {0} could not retrieve the values of attributes {1}.",
                    new Object[] {getObjectName(), failedAttrNames});
            } else {
                logger.log(Level.FINE,
                    "Init task for {0} could not retrieve the values of attributes "
                    + "{1} and retry task cannot be scheduled because of invalid "
                    + "retry-interval [{2}] ms in caching policies",
                    new Object[] {getObjectName(), failedAttrNames,
                    new Integer(retryInterval)});
            }
        }
    
        // Reached on full success and on both give-up branches; only a rescheduled task skips
        // forgetInitTask.
        if (!rescheduled) {
            mbean.forgetInitTask(this);
        }
    }
    
    /**
     * Produces, for example,
     * InitTask[name][a,b][init-policy=none,init-interval=0,retry-count=0,retry-interval=-1][status=0],
     * with the names read from the live set.
     */
    public String toString() {
        StringBuffer s = new StringBuffer("InitTask[");
        s.append(getObjectName()).append("][");
        Iterator i = attrNames.iterator();
        while (i.hasNext()) {
            s.append(i.next());
            if (i.hasNext()) {
                s.append(",");
            }
        }
        s.append("][");
        s.append("init-policy=").append(initPolicy).append(",");
        s.append("init-interval=").append(initInterval).append(",");
        s.append("retry-count=").append(retryCount).append(",");
        s.append("retry-interval=").append(retryInterval).append("][");
        s.append("status=").append(status).append("]");
        return s.toString();
    }
    
    public String getGroup() {
        return group;
    }
    
    public void setGroup(String group) {
        this.group = group;
    }
}
