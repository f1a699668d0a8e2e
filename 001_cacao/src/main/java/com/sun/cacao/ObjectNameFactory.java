package com.sun.cacao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Object name factory for one domain.
 */
public class ObjectNameFactory implements ObjectNameFactoryInterface {

    private static final String TYPE_KEY = "type";

    private static final String INSTANCE_KEY = "instance";

    private final String domain;

    /**
     * @param domain the domain of the names built
     */
    public ObjectNameFactory(String domain) {
        this.domain = domain;
    }

    /**
     * Takes the package of the class as the domain, less a trailing ".impl", so that
     * com.sun.cacao.logging.impl.LoggingModule gives com.sun.cacao.logging.
     */
    public ObjectNameFactory(Class clazz) {
        String pkg = clazz.getPackage().getName();
        if (pkg.endsWith(".impl")) {
            pkg = pkg.substring(0, pkg.length() - ".impl".length());
        }
        this.domain = pkg;
    }

    public ObjectName getObjectName(Class mbeanInterface, String instance)
        throws IllegalArgumentException {
        String name = domain + ":" + TYPE_KEY + "=" + getType(mbeanInterface);
        if (instance != null) {
            name += "," + INSTANCE_KEY + "=" + ObjectName.quote(instance);
        }
        return newObjectName(name);
    }

    public ObjectName getObjectNamePattern(Class mbeanInterface)
        throws IllegalArgumentException {
        return newObjectName(domain + ":" + TYPE_KEY + "=" + getType(mbeanInterface) + ",*");
    }

    /**
     * @return the unquoted instance of a name, or null if it has none
     */
    public String getInstanceName(ObjectName name) {
        String instance = name.getKeyProperty(INSTANCE_KEY);
        if (instance != null && instance.startsWith("\"")) {
            instance = ObjectName.unquote(instance);
        }
        return instance;
    }

    /**
     * @return the type of a name or pattern, or null if it has none
     */
    public String getTypeName(ObjectName name) {
        return name.getKeyProperty(TYPE_KEY);
    }

    private static String getType(Class mbeanInterface) {
        try {
            Field type = mbeanInterface.getField("TYPE");
            if (Modifier.isStatic(type.getModifiers()) && type.getType() == String.class) {
                return (String) type.get(null);
            }
        } catch (NoSuchFieldException e) {
            // no TYPE field: the interface name is the type
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return mbeanInterface.getName();
    }

    private static ObjectName newObjectName(String name) {
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
