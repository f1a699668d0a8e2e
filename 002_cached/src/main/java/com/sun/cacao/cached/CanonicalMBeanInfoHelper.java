/*
 * Builds an MBeanInfo copy whose attribute, constructor and operation arrays are sorted, so infos
 * with the same content in different orders end up in the same element order. A separate equals
 * compares two infos while ignoring element order. The static block looks up, by reflection, the
 * MBeanInfo constructor that takes a Descriptor and the getDescriptor method. When either is
 * missing, both stay null and the methods work without descriptors. Sorting works on clones, so
 * callers' arrays keep their order, though the elements themselves are shared.
 */
package com.sun.cacao.cached;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * This class helps provide a canonical representation of a MBeanInfo object,
 * such that two seamlessly different MBeanInfo objects which have the same
 * content get their canonical representation identical.
 */
public class CanonicalMBeanInfoHelper{
    /**
     * Both stay null unless the lookups below succeed; getCanonicalMBeanInfo uses them only when
     * both are set.
     */
    private static Constructor Descriptor_new = null;
    private static Method MBeanInfo_getDescriptor = null;
    
    static {
        try {
            // Descriptor-aware MBeanInfo constructor, if available
            Class /* javax.management.Descriptor */ descriptor_class = Class.forName("javax.management.Descriptor");
            Descriptor_new = MBeanInfo.class.getConstructor(String.class, String.class, MBeanAttributeInfo[].class, MBeanConstructorInfo[].class, MBeanOperationInfo[].class, MBeanNotificationInfo[].class, descriptor_class);
            MBeanInfo_getDescriptor = MBeanInfo.class.getDeclaredMethod("getDescriptor", (Class[]) null);
        } catch (Exception e) {
            // no Descriptor support
            Descriptor_new = null;
            MBeanInfo_getDescriptor = null;
        }
    }
    
    /**
     * Sorts attributes, constructors and operations; notifications, class name and description
     * pass through unchanged. The Descriptor-taking constructor is tried first. Any failure leaves
     * r null, so the six-argument constructor is used and the descriptor is dropped. mbeanInfo
     * must be non-null.
     */
    public static MBeanInfo getCanonicalMBeanInfo(MBeanInfo mbeanInfo) {
        MBeanInfo r = null;
        MBeanAttributeInfo[] ai = getCanonicalMBeanAttributeInfo(mbeanInfo.getAttributes());
        MBeanConstructorInfo[] ci = getCanonicalMBeanConstructorInfo(mbeanInfo.getConstructors());
        MBeanOperationInfo[] oi = getCanonicalMBeanOperationInfo(mbeanInfo.getOperations());
        if (Descriptor_new != null && MBeanInfo_getDescriptor != null) {
            try {
                // keep the descriptor
                r = (MBeanInfo) Descriptor_new.newInstance(mbeanInfo.getClassName(), mbeanInfo.getDescription(), ai, ci, oi, mbeanInfo.getNotifications(), MBeanInfo_getDescriptor.invoke(mbeanInfo, (Object[]) null));
            } catch (Exception e) {
                // ignore
            }
        }
        if (r == null) {
            // fall back to the constructor without descriptor
            r = new MBeanInfo(mbeanInfo.getClassName(), mbeanInfo.getDescription(), ai, ci, oi, mbeanInfo.getNotifications());
        }
        return r;
    }
    
    public static MBeanAttributeInfo[] getCanonicalMBeanAttributeInfo(MBeanAttributeInfo[] src) {
        if (src == null) {
            return null;
        }
        // sort buffer by attributeinfo name to ensure canonicity
        MBeanAttributeInfo[] dst = src.clone();
        // Arrays.sort on objects is stable, so attributes with the same name keep their input
        // order. A null array stays null.
        Arrays.sort(dst, new MBeanAttributeInfoComparator());
        return dst;
    }
    
    public static MBeanConstructorInfo[] getCanonicalMBeanConstructorInfo(MBeanConstructorInfo[] src) {
        if (src == null) {
            return null;
        }
        // sort buffer by constructorinfo name to ensure canonicity
        MBeanConstructorInfo[] dst = src.clone();
        Arrays.sort(dst, new MBeanConstructorInfoComparator());
        return dst;
        
    }
    
    /**
     * Orders attribute infos by name alone, using String.compareTo.
     */
    private static class MBeanAttributeInfoComparator implements Comparator {
        
        public int compare (Object o1, Object o2) {
            MBeanAttributeInfo mbfi1 = (MBeanAttributeInfo) o1;
            MBeanAttributeInfo mbfi2 = (MBeanAttributeInfo) o2;
            String name1 = (mbfi1 != null ? mbfi1.getName() : null);
            String name2 = (mbfi2 != null ? mbfi2.getName() : null);
            if (name1 != null) {
                if (name2 == null) {
                    return 1;
                }
                return name1.compareTo(name2);
            } else if (name2 == null) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Orders constructors by name and then by signature, so overloads sharing a name get a fixed
     * order.
     */
    private static class MBeanConstructorInfoComparator implements Comparator {
        
        public int compare (Object o1, Object o2) {
            MBeanConstructorInfo mbfi1 = (MBeanConstructorInfo) o1;
            MBeanConstructorInfo mbfi2 = (MBeanConstructorInfo) o2;
            String name1 = (mbfi1 != null ? mbfi1.getName() : null);
            String name2 = (mbfi2 != null ? mbfi2.getName() : null);
            if (name1 != null) {
                if (name2 == null) {
                    return 1;
                }
                int r = name1.compareTo(name2);
                if (r != 0) {
                    return r;
                }
                return compareSignature(mbfi1.getSignature(), mbfi2.getSignature());
            } else if (name2 == null) {
                return 0;
            } else {
                return 1;
            }
        }
    }
    
    /**
     * Shorter signatures sort first, and a null signature counts as length zero. Equal lengths are
     * compared parameter by parameter on the type name. For example, (int, int) against
     * (java.lang.String) gives 1, because 2 is greater than 1. (int) against (java.lang.String)
     * gives a negative result, because 'i' precedes 'j'.
     */
    private static int compareSignature(MBeanParameterInfo[] sig1, MBeanParameterInfo[] sig2) {
        int len1 = (sig1 != null ? sig1.length : 0);
        int len2 = (sig2 != null ? sig2.length : 0);
        if (len1 > len2) {
            return 1;
        } else if (len1 < len2) {
            return -1;
        } else if (len1 == 0) {
            return 0;
        }
        for (int i = 0; i < len1; i++) {
            int r = sig1[i].getType().compareTo(sig2[i].getType());
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }
    
    /**
     * Uses the same cloning and stable sort as attributes, ordering operations by name and then by
     * signature.
     */
    public static MBeanOperationInfo[] getCanonicalMBeanOperationInfo(MBeanOperationInfo[] src) {
        if (src == null) {
            return null;
        }
        MBeanOperationInfo[] dst = src.clone();
        Arrays.sort(dst, new MBeanOperationInfoComparator());
        return dst;
    }
    
    private static class MBeanOperationInfoComparator implements Comparator {
        
        public int compare (Object o1, Object o2) {
            MBeanOperationInfo mbfi1 = (MBeanOperationInfo) o1;
            MBeanOperationInfo mbfi2 = (MBeanOperationInfo) o2;
            String name1 = (mbfi1 != null ? mbfi1.getName() : null);
            String name2 = (mbfi2 != null ? mbfi2.getName() : null);
            if (name1 != null) {
                if (name2 == null) {
                    return 1;
                }
                int r = name1.compareTo(name2);
                if (r != 0) {
                    return r;
                }
                return compareSignature(mbfi1.getSignature(), mbfi2.getSignature());
            } else if (name2 == null) {
                return 0;
            } else {
                return 1;
            }
        }
    }
    
    /**
     * Null equals only null. The class name, description and descriptor must match exactly;
     * descriptors both read as null when descriptor support is absent. The four arrays are
     * compared ignoring order, so [x, y] equals [y, x].
     */
    public static boolean equals(MBeanInfo mbi1, MBeanInfo mbi2) {
        if (mbi1 == null) {
            return (mbi2 == null);
        } else if (mbi2 == null) {
            return false;
        }
        return (
            (isEqual(mbi1.getClassName(), mbi2.getClassName()) &&
            isEqual(mbi1.getDescription(), mbi2.getDescription()) &&
            isEqual(getDescriptor(mbi1), getDescriptor(mbi2))) &&
        // we must compare the arrays disregarding the order of items
            unsortedArrayEquals(mbi1.getAttributes(), mbi2.getAttributes()) &&
            unsortedArrayEquals(mbi1.getOperations(), mbi2.getOperations()) &&
            unsortedArrayEquals(mbi1.getConstructors(), mbi2.getConstructors()) &&
            unsortedArrayEquals(mbi1.getNotifications(), mbi2.getNotifications())
        );
    }

    private static boolean isEqual(Object s1, Object s2) {
        boolean ret;
        if (s1 == null) {
            ret = (s2 == null);
        } else {
            ret = s1.equals(s2);
        }
        return ret;
    }

    /**
     * Returns null when getDescriptor was not found or invoking it throws; the exception is
     * discarded.
     */
    private static Object getDescriptor(MBeanInfo mbeanInfo) {
        if (MBeanInfo_getDescriptor != null) {
            try {
                return MBeanInfo_getDescriptor.invoke(mbeanInfo, (Object[]) null);
            } catch (Exception e) {
            }
        }
        return null;
    }

    // strictly speaking this is buggy; should be doing collections with
    // counts of repeated elements, etc.
    private static boolean unsortedArrayEquals(Object[] a1, Object[] a2) {
        // Requires equal lengths, then checks that every element of a2 is found, by equals and
        // hashCode, in a HashSet built from a1.
        if (a1 == null) {
            return (a2 == null);
        } else if (a2 == null) {
            return false;
        } else if (a1.length != a2.length) {
            return false;
        } else {
            Set s = new HashSet(Arrays.asList(a1));
            return s.containsAll(Arrays.asList(a2));
        }
    }
 }
