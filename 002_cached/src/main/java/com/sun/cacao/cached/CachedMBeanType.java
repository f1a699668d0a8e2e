/*
 * Holds one MBean class's description (class name, ancestor class names, MBeanInfo, and a map from
 * attribute name to AttributeCachingPolicy) and converts it to and from JMX open data. The
 * setters, the copy constructor and readObject pass values through CanonicalObjectCache, and the
 * object keeps whatever that cache returns. toCompositeData writes the four fields into
 * COMPOSITE_TYPE, with the MBeanInfo encoded as a string by an ObjectMarshaller, and from reverses
 * this. The class name must be set before the MBeanInfo, because setMBeanInfo checks the info
 * against it.
 */
package com.sun.cacao.cached;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Cached MBean Type to be shared among all MBeans of the same class
 *
 */
public class CachedMBeanType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Open type for the whole object, built in the static block. Its four item names and types
     * match what toCompositeData writes and what from reads.
     */
    public static CompositeType COMPOSITE_TYPE = null;

    // convenience vars to store the composite type of the Map of AttributeCachingPolicy objects
    private static TabularType attributeCachingPolicyTabularType = null;
    private static CompositeType attributeCachingPolicyCompositeType = null;

    private static Logger logger = Logger.getLogger(CachedMBeanType.class.getPackage().getName());
    private static final String LOG_CLASS = CachedMBeanType.class.getName();

    static {
        try {
            // The types are built in dependency order: the entry type, then the table type that
            // uses it as the row type, then COMPOSITE_TYPE, which uses the table type.
            // AttributeCachingPolicy.COMPOSITE_TYPE must already be non-null when this runs.
            attributeCachingPolicyCompositeType =
                    new CompositeType(
                    "com.sun.cacao.cached.AttributeCachingPolicyMapEntry",
                    "Composite type representing an entry in the AttributeCachingPolicy Map",
                    new String[]{"key", "value"},
                    new String[]{"Entry's key", "Entry's value"},
                    new OpenType[]{
                        SimpleType.STRING,
                        AttributeCachingPolicy.COMPOSITE_TYPE});
            // Rows are indexed by the key item alone, so the table holds at most one row per
            // attribute name.
            attributeCachingPolicyTabularType =
                    new TabularType(
                    "com.sun.cacao.cached.AttributeCachingPolicyMap",
                    "Map of AttributeCachingPolicy objects; key is attribute's name",
                    attributeCachingPolicyCompositeType,
                    new String[]{"key"});

            // The mbeanInfo item is a plain String because the MBeanInfo travels in encoded form
            // rather than as an open type.
            COMPOSITE_TYPE = new CompositeType(CachedMBeanType.class.getName(),
                    "Composite type representing the CachedMBeanType class",
                    new String[]{"className", "ancestors", "mbeanInfo", "attributeCachingPolicies"},
                    new String[]{"MBean's class name", "String array of MBean's class ancestors",
                        "MBean's MBeanInfo (serialized in a String format)",
                        "Map of CachedAttribute objects representing the MBean's cached attributes"},
                    new OpenType[]{SimpleType.STRING,
                        new ArrayType(1, SimpleType.STRING),
                        SimpleType.STRING,
                        attributeCachingPolicyTabularType
                    });
        } catch (OpenDataException e) {
            /*
             * This should never happen as the above API parameter values were
             * carefully chosen to avoid throwing these exceptions.
             */
        }
    }

    // MBean's class name
    private String className = null;
    // String array of MBean's class ancestors
    private String[] ancestors = null;
    // MBean's MBeanInfo object
    private MBeanInfo mbeanInfo = null;
    // Map of AttributeCachingPolicy objects representing the MBean's cached attributes
    private Map attributeCachingPolicies = null;

    public CachedMBeanType() {
    }

    /**
     * Passes the other instance's ancestors and policy map through the setters. className and
     * mbeanInfo are assigned directly, so the MBeanInfo skips the class-name check. The source's
     * policy map must be non-null, since the setter iterates it.
     */
    public CachedMBeanType(CachedMBeanType type) {
        this.className = type.className;
        this.setAncestors(type.getAncestors());
        this.setAttributeCachingPolicies(type.getAttributeCachingPolicies());
        this.mbeanInfo = type.getMBeanInfo();
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = CanonicalObjectCache.getStringRef(className);
    }

    public String[] getAncestors() {
        return ancestors;
    }

    public void setAncestors(String[] ancestors) {
        this.ancestors = (String[]) CanonicalObjectCache.getCanonicalRef(ancestors);
    }

    public MBeanInfo getMBeanInfo() {
        return mbeanInfo;
    }

    public void setMBeanInfo(MBeanInfo mbeanInfo) {
        // The check applies only once a class name is set; while className is null, any info is
        // kept as given. For example, with className a.B and an info reporting a.C, the info is
        // rebuilt as a.B with the same description, attributes, constructors, operations and
        // notifications.
        if (this.className != null && !this.className.equals(mbeanInfo.getClassName())) {
            // class name mismatch: rebuild the MBeanInfo with the expected class name
            logger.logp(Level.WARNING, LOG_CLASS, "setMBeanInfo", "invalid class name in mbeaninfo was ${0}, expected ${1}", new Object[]{mbeanInfo.getClassName(), this.className});
            try {
                // The Descriptor-taking constructor is found by reflection so the descriptor is
                // kept. If the type, constructor or method is missing, or any call throws, the
                // catch falls back to the six-argument constructor without a descriptor.
                Class descriptor_class = Class.forName("javax.management.Descriptor");
                Constructor descriptor_new = MBeanInfo.class.getConstructor(String.class, String.class, MBeanAttributeInfo[].class, MBeanConstructorInfo[].class, MBeanOperationInfo[].class, MBeanNotificationInfo[].class, descriptor_class);
                Method MBeanInfo_getDescriptor = MBeanInfo.class.getDeclaredMethod("getDescriptor", (Class[]) null);
                this.mbeanInfo = (MBeanInfo) descriptor_new.newInstance(this.className, mbeanInfo.getDescription(), mbeanInfo.getAttributes(), mbeanInfo.getConstructors(), mbeanInfo.getOperations(), mbeanInfo.getNotifications(), MBeanInfo_getDescriptor.invoke(mbeanInfo, (Object[]) null));
            } catch (Exception e) {
                this.mbeanInfo = new MBeanInfo(this.className, mbeanInfo.getDescription(), mbeanInfo.getAttributes(), mbeanInfo.getConstructors(), mbeanInfo.getOperations(), mbeanInfo.getNotifications());
            }

        } else {
            // nothing to do
            this.mbeanInfo = mbeanInfo;
        }
        // Runs on both branches, so the stored value is always the cache's result for the final,
        // possibly rebuilt, info.
        this.mbeanInfo = (MBeanInfo) CanonicalObjectCache.getCanonicalRef(this.mbeanInfo);
    }

    public Map getAttributeCachingPolicies() {
        return attributeCachingPolicies;
    }

    public void setAttributeCachingPolicies(Map attributeCachingPolicies) {
        // Fills a new HashMap rather than changing the caller's map, so the argument must be
        // non-null. An empty map gives an empty policy table.
        Map policies = new HashMap();
        // store key as canonical, and value must also respect RI Equivalence
        for (Iterator i =
                attributeCachingPolicies.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            policies.put(CanonicalObjectCache.getCanonicalRef(entry.getKey()),
                    CanonicalObjectCache.getCanonicalRef(entry.getValue()));
        }

        // then make the map canonical

        this.attributeCachingPolicies = (Map) CanonicalObjectCache.getCanonicalRef(policies);
    }

    /**
     * Each policy becomes one table row: the key is the attribute name, cast to String, and the
     * value is the policy's own CompositeData. The MBeanInfo is encoded to a String by marshaller.
     * Any failure, including a non-String key, is rethrown wrapped in a RuntimeException.
     */
    public CompositeData toCompositeData(CompositeType ct, ObjectMarshaller marshaller) {
        try {
            // cached policies handling: Map of AttributeCachingPolicy objects to TabularData representation
            TabularData attrCachingPolicies = new TabularDataSupport(attributeCachingPolicyTabularType);
            for (Iterator i =
                    attributeCachingPolicies.keySet().iterator(); i.hasNext();) {
                String attrName = (String) i.next();
                AttributeCachingPolicy attrPolicy = (AttributeCachingPolicy) attributeCachingPolicies.get(attrName);
                attrCachingPolicies.put(
                        new CompositeDataSupport(attributeCachingPolicyCompositeType,
                        new String[]{"key", "value"},
                        new Object[]{
                            attrName,
                            attrPolicy.toCompositeData(null)
                        }));

            }

            return new CompositeDataSupport(COMPOSITE_TYPE,
                    new String[]{"className", "ancestors", "mbeanInfo", "attributeCachingPolicies"},
                    new Object[]{this.className, this.ancestors,
                        marshaller.encode(this.mbeanInfo),
                        attrCachingPolicies});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null input gives null. The class name is set before the MBeanInfo so the check in
     * setMBeanInfo compares against the decoded name. A null mbeanInfo string leaves the info
     * null. Rows are gathered into a new map, and failures are wrapped in a RuntimeException.
     */
    public static CachedMBeanType from(CompositeData cd, ObjectMarshaller marshaller) {
        if (cd == null) {
            return null;
        }
        try {
            CachedMBeanType mbeanType = new CachedMBeanType();
            mbeanType.setClassName((String) cd.get("className"));
            mbeanType.setAncestors((String[]) cd.get("ancestors"));
            String mbeanInfoString = (String) cd.get("mbeanInfo");
            if (mbeanInfoString != null) {
                mbeanType.setMBeanInfo((MBeanInfo) marshaller.decode(mbeanInfoString));
            }
            // cached policies handling: TabularData representation of Map of AttributeCachingPolicy objects
            TabularData attrPolicies = (TabularData) cd.get("attributeCachingPolicies");
            Map m = new HashMap();
            for (Iterator i =
                    attrPolicies.values().iterator(); i.hasNext();) {
                CompositeData entry = (CompositeData) i.next();
                m.put(entry.get("key"),
                        AttributeCachingPolicy.from((CompositeData) entry.get("value")));
            }
            mbeanType.setAttributeCachingPolicies(m);
            return mbeanType;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Equal when the class names, MBeanInfo (by its own equals), policy maps and ancestor arrays
     * all match, with null equal only to null. Ancestors are compared element by element, so two
     * separately built arrays holding the same names match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CachedMBeanType)) {
            return false;
        }
        CachedMBeanType c = (CachedMBeanType) o;
        if (isNotEqual(this.className, c.className)) {
            return false;
        } else if (isNotEqual(this.mbeanInfo, c.mbeanInfo)) {
            return false;
        } else if (isNotEqual(this.attributeCachingPolicies, c.attributeCachingPolicies)) {
            return false;
        } else if (this.ancestors == null) {
            return c.ancestors == null;
        } else if (c.ancestors == null || this.ancestors.length != c.ancestors.length) {
            return false;
        }

        for (int i = 0; i < this.ancestors.length; i++) {
            if (isNotEqual(this.ancestors[i], c.ancestors[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Mixes the same four fields that equals compares, starting at 5 and multiplying by 53 before
     * each one. Ancestors are hashed by content, so arrays that equals treats as equal hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 53 * hash + (this.className != null ? this.className.hashCode() : 0);
        hash = 53 * hash + this.hashCode(this.ancestors);
        hash = 53 * hash + (this.mbeanInfo != null ? this.mbeanInfo.hashCode() : 0);
        hash = 53 * hash + (this.attributeCachingPolicies != null ? this.attributeCachingPolicies.hashCode() : 0);
        return hash;
    }

    /**
     * Content hash of the array: null gives 0, an empty array gives 1, and {"a"} gives 31 * 1 + 97
     * = 128.
     */
    private int hashCode(String[] array) {
        if (array == null) {
            return 0;
        }
        final int prime = 31;
        int length = array.length;
        int hashCode = 1;
        for (int i = 0; i < length; i++) {
            String e = array[i];
            hashCode = prime * hashCode + ((e == null) ? 0 : e.hashCode());
        }
        return hashCode;
    }

    /**
     * Null-aware inequality: two nulls are equal, and null never equals a non-null value.
     */
    private boolean isNotEqual(Object a, Object b) {
        if (a == null) {
            return (b != null);
        } else {
            return !(a.equals(b));
        }
    }

    @Override
    public String toString() {
        return "CachedMBeanType for " + getClassName();
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {

        // After default deserialization, each field is passed back through its setter so
        // deserialized instances get the same cache handling as built ones. The class name goes
        // first so the info is checked against it. The null checks stop the two later setters from
        // dereferencing a missing value.
        in.defaultReadObject();

        setClassName(className);
        setAncestors(ancestors);
        if (mbeanInfo != null) setMBeanInfo(mbeanInfo);
        if (attributeCachingPolicies != null) setAttributeCachingPolicies(attributeCachingPolicies);
    }
}
