/*
 * Holds the cached attributes of one MBean in an array plus a map from each name to its array
 * position; all public methods lock the instance. Values passed in are stored through
 * referenceAttribute, which may replace them with a SoftReference, and getCachedAttribute reverses
 * that for callers: it returns a copy with the plain value, and asks the context to reload an
 * uninitialized value, as after the referent has been collected. When the layout changes, the name
 * map is copied or rebuilt, then swapped for what getCanonicalRef returns; it is not changed in
 * place after that.
 */
package com.sun.cacao.cached.impl;

import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedMBean;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Statistics;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CachedMBeanData {

    private static Logger logger =
            Logger.getLogger(CachedMBeanData.class.getPackage().getName());

    //
    // Metering
    //
    private static Counter collectedSoftRefCounter;
    private static Counter hitSoftRefCounter;
    static {
        // getCachedAttribute increments hitSoftRefCounter when a SoftReference still holds its
        // value, and collectedSoftRefCounter when it has been cleared.
        Statistics ins = Statistics.getInstance();

        collectedSoftRefCounter =
                ins.createCounter("cached.client.mbeanProxy.collectedSoftRef",
                false);
        hitSoftRefCounter =
                ins.createCounter("cached.client.mbeanProxy.hitSoftRef",
                false);
    }

    //
    // Cached attributes data
    //
    private CachedAttribute[] attributes;
    /**
     * Values are Integer positions in attributes. Both fields are null before any fill and after
     * the last attribute is removed, which getIndex reports as not found.
     */
    private Map attributeNameIndex;

    //
    // Context
    //
    private CachedMBeanDataContext cachedMBeanDataContext = null;

    /**
     * Supplied at construction; referenceAttribute and getCachedAttribute call it while holding
     * this object's lock.
     */
    public interface CachedMBeanDataContext {

        /**
         * Tells whether the value of the given cached attribute may be held
         * in memory through a soft reference.
         * @param attr the cached attribute
         */
        public boolean isSoftReferenceEnabled(CachedAttribute attr);

        /**
         * Read back an attribute value from persistent storage.
         *
         * Return true if the attribute value was restored.
         */
        boolean restoreCachedAttribute(CachedAttribute attr);
    }

    public CachedMBeanData(CachedMBeanDataContext cmbds) {
        cachedMBeanDataContext = cmbds;
    }

    /**
     * Each name is indexed before setCachedAttribute runs, since that method throws for an
     * unindexed name. The slot is still null then, so no earlier handback is kept. Positions
     * follow the iteration order of the MBean's map, and an MBean with no attributes leaves an
     * empty array and map, not null.
     */
    public synchronized void fromCachedMBean(CachedMBean cachedMBean) {
        int j = 0;
        int n = cachedMBean.getCachedAttributes().size();
        attributeNameIndex = new HashMap(n);
        attributes = new CachedAttribute[n];
        Iterator i = cachedMBean.getCachedAttributes().values().iterator();
        while (i.hasNext()) {
            CachedAttribute cachedAttr = (CachedAttribute) i.next();
            attributeNameIndex.put(cachedAttr.getName(),
                                   com.sun.cacao.cached.CanonicalObjectCache.getCanonicalRef(new Integer(j)));
            setCachedAttribute(cachedAttr);
            j++;
        }
        attributeNameIndex =
                (Map) com.sun.cacao.cached.CanonicalObjectCache.getCanonicalRef(attributeNameIndex);
    }

    /**
     * Appends at position n, the old length: with three attributes the array grows to four and the
     * new one takes index 3. The old map came from getCanonicalRef, so it is copied before the
     * put. A duplicate name throws instead.
     */
    public synchronized void addCachedAttribute(CachedAttribute cachedAttr) {
        int index = getIndex(cachedAttr.getName());
        if (index >= 0) {
            throw new IllegalArgumentException("Attribute already defined: " +
                                               cachedAttr.getName());
        }

        int n = 0;
        CachedAttribute[] newAttributes;
        if (attributes != null) {
            n = attributes.length;
            newAttributes = new CachedAttribute[n + 1];
            System.arraycopy(attributes, 0, newAttributes, 0, n);
            attributeNameIndex =  new HashMap(attributeNameIndex);
        } else {
            newAttributes = new CachedAttribute[1];
            attributeNameIndex =  new HashMap(1);
        }
        attributes = newAttributes;
        attributeNameIndex.put(cachedAttr.getName(),
                               com.sun.cacao.cached.CanonicalObjectCache.getCanonicalRef(new Integer(n)));
        setCachedAttribute(cachedAttr);
        attributeNameIndex =
                (Map) com.sun.cacao.cached.CanonicalObjectCache.getCanonicalRef(attributeNameIndex);
    }

    /**
     * Later attributes shift down: removing index 1 from [a, b, c] gives [a, c], and c's index
     * becomes 1. Removing the only attribute nulls both fields rather than leaving empty ones.
     */
    public synchronized void removeCachedAttribute(String name) {
        int index = getIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("Attribtue not found: " + name);
        }

        int n = attributes.length;
        if (n == 1) {
            attributes = null;
            attributeNameIndex = null;
            return;
        }

        Map newAttributeNameIndex = new HashMap(n - 1);
        CachedAttribute[] newAttributes = new CachedAttribute[n - 1];
        int j = 0;
        for (int i = 0; i < n; i++) {
            if (i != index) {
                CachedAttribute cachedAttr = attributes[i];
                newAttributes[j] = cachedAttr;
                newAttributeNameIndex.put(cachedAttr.getName(),
                                          com.sun.cacao.cached.CanonicalObjectCache.getCanonicalRef(new Integer(j)));
                j++;
            }
        }
        attributes = newAttributes;
        attributeNameIndex =
                (Map) com.sun.cacao.cached.CanonicalObjectCache.getCanonicalRef(newAttributeNameIndex);
    }

    public synchronized Date getLastRefresh(String name) {
        if (name != null) {
            int index = getIndex(name);
            if (index < 0) {
                logger.log(Level.FINE, "Unexpected attribute : {0}", name);
                return null;
            }
            return attributes[index].getLastRefresh();
        } else {
            //
            // Latest time stamp over all attributes, or null if none is set
            //
            long t = -1;
            for (int i = 0; attributes != null && i < attributes.length; i++) {
                if (attributes[i].getTimeStamp() > t) {
                    t = attributes[i].getTimeStamp();
                }
            }
            // Only a maximum above 0 produces a Date: stamps 0 and 1500 give Date(1500), while an
            // empty table or all-zero stamps leave t at -1 or 0 and give null.
            return t > 0 ? new Date(t) : null;
        }
    }

    private int getIndex(String name) {
        if (attributeNameIndex == null) {
            return -1;
        }
        Integer i = (Integer) attributeNameIndex.get(name);
        if (i == null) {
            return -1;
        } else {
            return i.intValue();
        }
    }

    /**
     * Returns whether the value was wrapped. An uninitialized attribute, a null value, a missing
     * handback or a refusal from the context leaves the value as it is.
     */
    private boolean referenceAttribute(CachedAttribute cachedAttr) {
        //
        // Attributes which have an handback keep their current value
        // in memory through a SoftReference.
        //
        if (cachedAttr.isInitialized() && cachedAttr.getHandback() != null &&
            cachedMBeanDataContext.isSoftReferenceEnabled(cachedAttr)) {
            if (cachedAttr.getValue() != null) {
                cachedAttr.setRawValue(new SoftReference(cachedAttr.getValue()));
                return true;
            }
        }
        return false;
    }

    public synchronized CachedAttribute getCachedAttribute(String name) {
        int index = getIndex(name);
        if (index < 0) {
            return null;
        }
        CachedAttribute cachedAttr = attributes[index];
        Object handback = cachedAttr.getHandback();

        if (cachedAttr.isInitialized() &&
            cachedAttr.getValue() instanceof SoftReference) {

            Object v = ((SoftReference) cachedAttr.getValue()).get();
            if (v != null) {
                //
                // Reference is still valid, return it.
                //
                hitSoftRefCounter.incrementValue();
                // The table entry keeps its SoftReference; only the returned copy gets the plain
                // value.
                cachedAttr = new CachedAttribute(cachedAttr);
                cachedAttr.setValue(v);
                return cachedAttr;
            } else {
                //
                // Reference has been GC'ed
                //
                cachedAttr.setRawValue(null);
                // Marking the entry uninitialized lets the restore step below run for it in this
                // same call.
                cachedAttr.setInitialized(false);
                collectedSoftRefCounter.incrementValue();
                if (handback == null) {
                    // without a handback the value cannot be restored
                    // from persistent storage
                    logger.log(Level.WARNING,
                               "unable to read persisted attribute : null handback");
                }
            }
        }

        //
        // Try to access persistent storage if any
        //
        if (!cachedAttr.isInitialized() && handback != null &&
            cachedMBeanDataContext.restoreCachedAttribute(cachedAttr)) {
            // v is taken before referenceAttribute may replace the stored value with a
            // SoftReference. restoreCachedAttribute filled the table entry itself, so the entry
            // keeps the reference and the caller's copy gets v.
            Object v = cachedAttr.getValue();
            referenceAttribute(cachedAttr);
            cachedAttr = new CachedAttribute(cachedAttr);
            cachedAttr.setValue(v); // Do not return the soft reference !!!
            return cachedAttr;
        }

        //
        // Else return a copy of "safe" attribute
        //
        return new CachedAttribute(cachedAttr);
    }

    /**
     * Stores a new CachedAttribute built from the argument. When the slot already held one, that
     * entry's handback is kept over the argument's, so updating a value never replaces a handback.
     * The new value may then be wrapped by referenceAttribute.
     */
    public synchronized void setCachedAttribute(CachedAttribute cachedAttr) {
        int index = getIndex(cachedAttr.getName());
        if (index < 0) {
            throw new IllegalArgumentException("Unexpected attribute :"
                                               + cachedAttr.getName());
        }
        CachedAttribute current = attributes[index];
        attributes[index] = new CachedAttribute(cachedAttr);
        if (current != null) {
            attributes[index].setHandback(current.getHandback());
        }

        referenceAttribute(attributes[index]);
    }

    /**
     * Only a change from null to non-null calls referenceAttribute, because a handback is one of
     * its conditions for wrapping. Setting the handback back to null leaves an existing
     * SoftReference in place.
     */
    public synchronized void setCachedAttributeHandback(String name,
                                                        Object handback) {
        int index = getIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("Unexpected attribute :" + name);
        }

        CachedAttribute cachedAttr = attributes[index];
        Object oldHandback = cachedAttr.getHandback();
        cachedAttr.setHandback(handback);
        if (oldHandback == null && handback != null) {
            referenceAttribute(cachedAttr);
        }
    }

    public synchronized Object getCachedAttributeHandback(String name) {
        int index = getIndex(name);
        if (index < 0) {
            logger.log(Level.FINE, "Unexpected attribute : {0}", name);
            return null;

        }
        return attributes[index].getHandback();
    }

    public synchronized String getCachedAttributeType(String name) {
        int index = getIndex(name);
        if (index < 0) {
            logger.log(Level.FINE, "Unexpected attribute : {0}", name);
            return null;

        }
        return attributes[index].getType();
    }

    /**
     * The view wraps the current map, which later adds and removes replace rather than change, so
     * it keeps the names as of this call.
     */
    public synchronized Set getCachedAttributeNames() {
        if (attributeNameIndex == null) {
            return Collections.EMPTY_SET;
        }
        return Collections.unmodifiableSet(attributeNameIndex.keySet());
    }

    public synchronized boolean isAttributeCached(String name) {
        if (attributeNameIndex == null) {
            return false;
        }
        return attributeNameIndex.containsKey(name);
    }
}
