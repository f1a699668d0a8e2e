/*
 * Interns values so that equal values share one instance. getCanonicalRef looks the value up in a
 * weak map kept per class and returns the stored instance if it is still reachable; otherwise it
 * stores and returns the given one. Throwables, arrays and MBeanInfo are first wrapped in private
 * key classes that supply value-based equals and hashCode. Composite data is rebuilt around a
 * canonical CompositeType before it is stored. The string-based getObjectNameRef puts a second
 * map, keyed by canonical name string, in front of the same path. All maps are static, weak-keyed
 * WeakHashMaps wrapped by ReadWriteMap.
 */
package com.sun.cacao.cached;

import com.sun.cacao.cached.impl.ReadWriteMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

/**
 * Object cache to retrieve the same instance of objects that have the
 * same values (canonical form).
 */
public class CanonicalObjectCache {
    private static Logger logger = Logger.getLogger(CanonicalObjectCache.class.getPackage().getName());
    /**
     * Maps the class of the caller's object (taken before any wrapping) to its own weak map from
     * key value to a WeakReference of the stored instance, so one map serves every wrapped or
     * plain value of that class.
     */
    private static Map objectCache = ReadWriteMap.wrap(new WeakHashMap());
    /**
     * Holds each wrapper strongly under its original object, so a wrapper key in a class map lives
     * as long as that original and no longer.
     */
    private static Map objToWrappedObjMap = ReadWriteMap.wrap(new WeakHashMap());
    /**
     * Maps canonical ObjectName strings to WeakReferences of the ObjectName, letting string
     * lookups skip parsing.
     */
    private static Map cannonicalToObjectNameMap = ReadWriteMap.wrap(new WeakHashMap());

    /**
     * Gets the same instance of the given object that has the
     * same values (canonical form).
     */
    public static Object getCanonicalRef(Object obj) {
        if (obj == null) {
            return obj;
        }
        Class clazz = obj.getClass();
        Map classMap = (Map)objectCache.get(clazz);
        // Checked again under the lock so two threads can't install different maps for one class,
        // which would split canonical instances between them.
        if (classMap == null) {
            synchronized (objectCache) {
                classMap = (Map)objectCache.get(clazz);
                if (classMap == null) {
                    classMap = ReadWriteMap.wrap(new WeakHashMap());
                    objectCache.put(clazz, classMap);
                }
            }
        }
        Object retval = null;
        Object unwrappedObj = obj;
        // Wrapping swaps in value-based equality for these types; the caller's object is still
        // kept in unwrappedObj for the return.
        if (obj instanceof Throwable) {
            obj = new WrappedThrowable((Throwable)obj);
        }
        if (obj.getClass().isArray()) {
            obj = new WrappedArray(obj);
        }
        if (obj instanceof MBeanInfo) {
            obj = new WrappedMBeanInfo((MBeanInfo)obj);
        }
        // The stored value is a WeakReference whose referent may already be cleared, in which case
        // the lookup counts as a miss.
        retval = classMap.get(obj);
        if (retval != null) {
            retval = ((Reference)retval).get();
        }
        // A hit may hold a wrapper, which is unwrapped here; if the wrapper's own weak referent is
        // gone, the code falls through and the new object replaces the entry.
        if (retval != null) {
            if (retval instanceof WrappedThrowable) {
                retval = ((WrappedThrowable)retval).getThrowable();
            } else if (retval instanceof WrappedArray) {
                retval = ((WrappedArray)retval).getObject();
            } else if (retval instanceof WrappedMBeanInfo) {
                retval = ((WrappedMBeanInfo)retval).getMBeanInfo();
            }
            if (retval != null) {
                return retval;
            }
        }
        // Only reached on a miss, so the rebuilt instance, not the caller's, is stored and
        // returned; on failure the caller's object is stored unchanged.
        if ((obj instanceof CompositeDataSupport)) {
            try {
                obj = getCanonicalCompositeData((CompositeDataSupport)obj);
                unwrappedObj = obj;
            } catch (Exception ex) {
                logger.log(Level.FINE, "Failed get canonical composite data :", ex);
            }
        }
        // The value weakly references its own key, so the entry never pins itself. For example,
        // two distinct equal Strings: the first call stores and returns the first, and the second
        // call returns that first instance.
        classMap.put(obj, new WeakReference(obj));
        if ((obj instanceof WrappedThrowable) ||
            (obj instanceof WrappedArray) ||
            (obj instanceof WrappedMBeanInfo)) {
            // Without this strong link the wrapper, referenced only weakly from classMap, could be
            // collected at once and the cached entry lost.
            objToWrappedObjMap.put(unwrappedObj, obj);
        }
        // Callers always get the unwrapped object, never a wrapper.
        return unwrappedObj;
    }

    public static String getStringRef(String value) {
        return (String)getCanonicalRef(value);
    }

    public static ObjectName getObjectNameRef(ObjectName value) {
        return (ObjectName)getCanonicalRef(value);
    }

    /**
     * Only hits when the argument is already in canonical form, because entries are put under
     * on.getCanonicalName(); other spellings parse every time but still end at the shared instance
     * through getCanonicalRef.
     */
    public static ObjectName getObjectNameRef(String cannonical) {
        Object retval = cannonicalToObjectNameMap.get(cannonical);
        if (retval != null) {
            retval = ((Reference)retval).get();
        }
        if (retval != null) {
            return (ObjectName)retval;
        }
        ObjectName on = null;
        try {
            on = new ObjectName(cannonical);
        } catch (Exception ex) {
            // Unparsable names give null rather than an exception.
            return null;
        }
        on = (ObjectName)getCanonicalRef(on);
        cannonicalToObjectNameMap.put(on.getCanonicalName(), new WeakReference(on));
        return on;
    }

    /**
     * Makes the CompositeType canonical, then rebuilds the data with its values read in the type's
     * key order; the values themselves are not canonicalized here.
     */
    private static CompositeDataSupport getCanonicalCompositeData(CompositeDataSupport cd) {
        CompositeType ct = (CompositeType)getCanonicalRef(cd.getCompositeType());
        Set keySet = ct.keySet();
        String[] keys = (String[])keySet.toArray(new String[keySet.size()]);
        try {
            return new CompositeDataSupport(ct, keys, cd.getAll(keys));
        } catch (OpenDataException ex) {
            logger.log(Level.FINE, "Failed to create composite data :", ex);
            return cd;
        }
    }

    /**
     * Wrapper to calculate Throwable hashcode.
     */
    private static class WrappedThrowable {
        /**
         * Weak so the wrapper does not keep the throwable alive.
         */
        private WeakReference weakThrowable;

        /**
         * Computed once at construction, so the key's hash stays fixed while it sits in the map.
         */
        protected int hashCode;

        private WrappedThrowable(Throwable th) {
            weakThrowable = new WeakReference(th);
            hashCode = calculateHash(th);
        }

        public Throwable getThrowable() {
            return (Throwable)weakThrowable.get();
        }

        /**
         * Seeds with the cause chain's hash (recursing to the deepest cause), then mixes in the
         * message and every non-null stack element; the class is left out of the hash but is
         * checked in compareThrowables.
         */
        private int calculateHash(Throwable th) {
            int code = 1;
            if (th.getCause() != null) {
                code = calculateHash(th.getCause());
            }
            String message = th.getMessage();
            if (message != null) {
                code = 31*code + message.hashCode();
            }
            StackTraceElement[] stack = th.getStackTrace();
            if (stack != null) {
                for (int i=0; i<stack.length; i++) {
                    if (stack[i] != null) {
                        code = 31*code + stack[i].hashCode();
                    }
                }
            }
            return code;
        }

        /**
         * Two throwables match when class, message and stack trace are all equal and their causes
         * match in the same way, all the way down the chain.
         */
        private boolean compareThrowables(Throwable th1, Throwable th2) {
            if ((th1 == null) && (th2 == null)) {
                return true;
            } else if ((th1 == null) || (th2 == null)) {
                return false;
            }
            if (th1.getClass() != th2.getClass()) {
                return false;
            }
            String msg1 = th1.getMessage();
            String msg2 = th2.getMessage();
            if (msg1 == null) {
                if (msg2 != null) {
                    return false;
                }
            } else if (!msg1.equals(msg2)) {
                return false;
            }

            StackTraceElement[] st1 = th1.getStackTrace();
            StackTraceElement[] st2 = th2.getStackTrace();
            if (st1 == null) {
                if (st2 != null) {
                    return false;
                }
            } else if (st2 == null) {
                return false;
            } else if (!Arrays.equals(st1, st2)) {
                return false;
            }

            return compareThrowables(th1.getCause(), th2.getCause());
	}

        /**
         * Returns false once either referent is cleared, so dead entries never match a new lookup;
         * the stored hash is compared first as a cheap filter.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            WrappedThrowable other = (WrappedThrowable)obj;
            Throwable th1 = getThrowable();
            if (th1 == null) {
                return false;
            }
            Throwable th2 = other.getThrowable();
            if (th2 == null) {
                return false;
            }
            if (hashCode != other.hashCode) {
                return false;
            } else {
                return compareThrowables(th1, th2);
            }
        }

        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Wrapper to correctly calculate array hashcode.
     */
    private static class WrappedArray {
        private WeakReference weakRef;
        /**
         * Strong copy with canonical elements; hash and equality use it, so later changes to the
         * caller's array do not disturb the key.
         */
        private Object copy;
        private int hashCode;

        private WrappedArray(Object ref) {
            if (!ref.getClass().isArray()) {
                throw new IllegalArgumentException("Not an array : " + ref.getClass().getName());
            }

            // canonicalize array elements
            int len = Array.getLength(ref);
            // Elements go through getCanonicalRef, so equal nested arrays become one instance and
            // identity-based array equals then works for them. Primitive values are boxed by
            // Array.get and unboxed by Array.set.
            copy = Array.newInstance(ref.getClass().getComponentType(), len);
            for (int i=0; i<len; i++) {
                Array.set(copy, i, getCanonicalRef(Array.get(ref, i)));
            }
            weakRef = new WeakReference(ref);
            hashCode = calculateHash(copy);
        }

        public Object getObject() {
            return weakRef.get();
        }

        /**
         * Unlike Arrays.hashCode, null elements are skipped: [null, "a"] gives 31*1 + 97 = 128,
         * the same as ["a"]; equals still tells them apart by length.
         */
        private int calculateHash(Object ref) {
            int hash = 1;
            for (int i=0; i<Array.getLength(ref); i++) {
                Object element = Array.get(ref, i);
                if (element != null) {
                    hash = 31*hash + element.hashCode();
                }
            }
            return hash;
        }

        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Object ref = getObject();
            if (ref == null) {
                return false;
            }
            WrappedArray other  = (WrappedArray)obj;
            Object ref2 = other.getObject();
            if (ref2 == null) {
                return false;
            }
            // Originals were only checked to be live; the comparison itself runs on the canonical
            // copies.
            ref = copy;
            ref2 = other.copy;
            int len1 = Array.getLength(ref);
            int len2 = Array.getLength(ref2);
            if (len1 != len2) {
                return false;
            }
            for (int i=0; i<len1; i++) {
                Object el1 = Array.get(ref, i);
                Object el2 = Array.get(ref2, i);
                if (el1 == null) {
                    if (el2 != null) {
                        return false;
                    }
                } else if (!el1.equals(el2)) {
                    return false;
                }
            }
            return true;
        }

        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Wrapper comparing MBeanInfo through CanonicalMBeanInfoHelper.
     */
    private static class WrappedMBeanInfo {
        private WeakReference weakRef;
        private int hashCode;

        private WrappedMBeanInfo(MBeanInfo ref) {
            weakRef = new WeakReference(ref);
            // A lookup succeeds only if MBeanInfos that CanonicalMBeanInfoHelper.equals treats as
            // equal also share this hashCode.
            hashCode = ref.hashCode();
        }

        public MBeanInfo getMBeanInfo() {
            return (MBeanInfo)weakRef.get();
        }

        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            MBeanInfo ref = getMBeanInfo();
            if (ref == null) {
                return false;
            }
            WrappedMBeanInfo other = (WrappedMBeanInfo)obj;
            MBeanInfo ref2 = other.getMBeanInfo();
            if (ref2 == null) {
                return false;
            }
            return CanonicalMBeanInfoHelper.equals(ref, ref2);
        }

        public int hashCode() {
            return hashCode;
        }
    }
}
