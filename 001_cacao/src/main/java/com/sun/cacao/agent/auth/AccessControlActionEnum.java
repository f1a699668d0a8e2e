/*
 * Fixed set of MBean server access kinds passed to AccessController.checkMBeanPermission;
 * AccessControl grants every user those that isReadAction accepts and checks the rest against the
 * write lists of the MBean class's acl properties.
 */
package com.sun.cacao.agent.auth;

/**
 * The kinds of MBean server access an access controller is asked about.
 *
 * @see AccessControlDispatcher#isReadAction
 */
public class AccessControlActionEnum extends com.sun.cacao.Enum {

    /**
     * Each constant's name is the upper-case, underscore-separated form of an MBeanServer method
     * name, and that same text is what the constant hands to the base class.
     */
    public static final AccessControlActionEnum ADD_NOTIFICATION_LISTENER =
	new AccessControlActionEnum("ADD_NOTIFICATION_LISTENER");
    public static final AccessControlActionEnum CREATE_MBEAN =
	new AccessControlActionEnum("CREATE_MBEAN");
    public static final AccessControlActionEnum GET_ATTRIBUTE =
	new AccessControlActionEnum("GET_ATTRIBUTE");
    /**
     * The three class loader lookups are separate constants, so a controller can allow one of them
     * without the others.
     */
    public static final AccessControlActionEnum GET_CLASS_LOADER =
	new AccessControlActionEnum("GET_CLASS_LOADER");
    public static final AccessControlActionEnum GET_CLASS_LOADER_FOR =
	new AccessControlActionEnum("GET_CLASS_LOADER_FOR");
    public static final AccessControlActionEnum GET_CLASS_LOADER_REPOSITORY =
	new AccessControlActionEnum("GET_CLASS_LOADER_REPOSITORY");
    public static final AccessControlActionEnum GET_DOMAINS =
	new AccessControlActionEnum("GET_DOMAINS");
    public static final AccessControlActionEnum GET_MBEAN_INFO =
	new AccessControlActionEnum("GET_MBEAN_INFO");
    public static final AccessControlActionEnum GET_OBJECT_INSTANCE =
	new AccessControlActionEnum("GET_OBJECT_INSTANCE");
    public static final AccessControlActionEnum INVOKE =
	new AccessControlActionEnum("INVOKE");
    public static final AccessControlActionEnum IS_INSTANCE_OF =
	new AccessControlActionEnum("IS_INSTANCE_OF");
    public static final AccessControlActionEnum QUERY_MBEANS =
	new AccessControlActionEnum("QUERY_MBEANS");
    public static final AccessControlActionEnum QUERY_NAMES =
	new AccessControlActionEnum("QUERY_NAMES");
    public static final AccessControlActionEnum REGISTER_MBEAN =
	new AccessControlActionEnum("REGISTER_MBEAN");
    public static final AccessControlActionEnum REMOVE_NOTIFICATION_LISTENER =
	new AccessControlActionEnum("REMOVE_NOTIFICATION_LISTENER");
    public static final AccessControlActionEnum SET_ATTRIBUTE =
	new AccessControlActionEnum("SET_ATTRIBUTE");
    public static final AccessControlActionEnum UNREGISTER_MBEAN =
	new AccessControlActionEnum("UNREGISTER_MBEAN");

    /**
     * Private, so the seventeen constants declared above are the only instances of this class.
     */
    private AccessControlActionEnum(String name) {
	super(name);
    }
}
