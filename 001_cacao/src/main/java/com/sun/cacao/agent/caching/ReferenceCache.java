package com.sun.cacao.agent.caching;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * A bounded cache of MBean references by name, dropping the least recently
 * used one when full, plus one MBeanInfo.
 */
public class ReferenceCache {

    private final Map references;

    private volatile MBeanInfo mbeanInfo;

    /**
     * @param size the most references kept
     */
    public ReferenceCache(final int size) {
        references = new LinkedHashMap(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > size;
            }
        };
    }

    /**
     * @return the reference stored for the name, or null
     */
    public synchronized DynamicMBean getMBeanReference(ObjectName name) {
        return (DynamicMBean) references.get(name);
    }

    public synchronized void storeMBeanReference(ObjectName name,
                                                 DynamicMBean mbean) {
        references.put(name, mbean);
    }

    public synchronized void removeMBeanReference(ObjectName name) {
        references.remove(name);
    }

    /**
     * @return the MBeanInfo stored, or null
     */
    public MBeanInfo getMBeanInfo() {
        return mbeanInfo;
    }

    public void storeMBeanInfo(MBeanInfo mbeanInfo) {
        this.mbeanInfo = mbeanInfo;
    }
}
