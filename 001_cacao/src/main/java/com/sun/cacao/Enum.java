package com.sun.cacao;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of the typed enumerations. Each subclass numbers its constants from 0 in the order
 * they are built, and a deserialized constant resolves to the one of this JVM, so constants can
 * be compared with ==.
 */
public abstract class Enum implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The constants of each subclass, in ordinal order.
     */
    private static final Map values = new HashMap();

    private final String name;

    private final int ordinal;

    protected Enum(String name) {
        this.name = name;
        synchronized (values) {
            List list = (List) values.get(getClass());
            if (list == null) {
                list = new ArrayList();
                values.put(getClass(), list);
            }
            ordinal = list.size();
            list.add(this);
        }
    }

    /**
     * @return the position of this constant among those of its class
     */
    public int getOrdinal() {
        return ordinal;
    }

    public String toString() {
        return name;
    }

    /**
     * Returns the constants of an enumeration class, in ordinal order.
     *
     * @param enumClass a subclass of Enum
     * @return an unmodifiable set of its constants
     */
    public static Set getEnumSet(Class enumClass) {
        try {
            // The constants exist only once the class is initialized.
            Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(enumClass.getName());
        }
        synchronized (values) {
            List list = (List) values.get(enumClass);
            return Collections.unmodifiableSet(list == null ?
                new LinkedHashSet() : new LinkedHashSet(list));
        }
    }

    /**
     * Replaces a deserialized constant by the constant of this JVM with the same ordinal.
     */
    protected Object readResolve() throws ObjectStreamException {
        return getEnumSet(getClass()).toArray()[ordinal];
    }
}
