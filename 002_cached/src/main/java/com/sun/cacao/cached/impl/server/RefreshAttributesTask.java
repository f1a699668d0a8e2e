/*
 * Periodic refresh job for one cached MBean proxy: it holds a set of attribute names that starts
 * empty and is filled through addAttribute, and each execute asks the proxy to refresh them. After
 * each run TaskPool returns this type to SCHEDULED rather than TERMINATED, so its ScheduledTask
 * can queue it again on the next timer firing.
 */
package com.sun.cacao.cached.impl.server;

import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectName;

public class RefreshAttributesTask implements Task {
    private int status = UN_SCHEDULED;
    private ScheduledTask scheduledTask = null;
    
    private ServerCachedMBeanProxy mbean = null;
    
    private int refreshInterval = 0;
    
    private Set attrNames = new HashSet();
    
    private String group;
    
    public RefreshAttributesTask(ServerCachedMBeanProxy mbean,
        int refreshInterval) {
        
        this.mbean = mbean;
        this.refreshInterval = refreshInterval;
    }
    
    public int getRefreshInterval() {
        return refreshInterval;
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
    
    /**
     * Copies the names under the set's lock, then refreshes without holding it; an empty set
     * passes a zero-length array to the proxy.
     */
    public void execute() {
        String[] names;
        synchronized (attrNames) {
            names = (String[]) attrNames.toArray(new String[0]);
        }
        mbean.refreshCachedAttributes(names);
    }
    
    public String getGroup() {
        return group;
    }
    
    public void setGroup(String group) {
        this.group = group;
    }
}
