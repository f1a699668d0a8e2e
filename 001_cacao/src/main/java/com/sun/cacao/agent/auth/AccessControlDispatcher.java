package com.sun.cacao.agent.auth;

import com.sun.cacao.agent.DispatchInterceptor;
import com.sun.cacao.agent.audit.impl.Audit;
import com.sun.cacao.agent.audit.impl.AuditRecord;
import com.sun.cacao.agent.auth.impl.MBeanServerAccessAuditRecord;
import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.jdmk.interceptor.MBeanServerInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlContext;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.security.auth.Subject;

/**
 * Dispatch MBeanServer requests to the list of mbean access control
 * implementations.<br>
 *
 * If a subject is present, the class of each of its principals is used
 * to get the list of access controllers.
 * Then each access controller is dispatched in order until one of them
 * grants permission.  If an access controller throws a SecurityException,
 * we catch it and treat it the same as if it denied permission.
 *
 * If no subject is present, the daemon access controller grants or denies
 * permission.
 *
 * @see AccessController
 */
public class AccessControlDispatcher {

    private static Logger logger =
	Logger.getLogger("com.sun.cacao.agent.auth");

    /**
     * Map of Principal classes to access controller lists.
     */
    private static Map principalMap =
	Collections.synchronizedMap(new HashMap());

    /**
     * Provide a static array to record which actions are read actions.
     * Anything not in that array is a write action.
     */
    private static boolean[] isReadAction =
	new boolean[AccessControlActionEnum.getEnumSet(
						       AccessControlActionEnum.class).size()];
    static {
	// Only the actions listed here count as reads. For every other action, checkAclList still asks
	// getAuditReadStatus, which can turn an INVOKE into a read.
	isReadAction[AccessControlActionEnum.ADD_NOTIFICATION_LISTENER.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.GET_ATTRIBUTE.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.GET_CLASS_LOADER.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.GET_CLASS_LOADER_FOR.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.GET_CLASS_LOADER_REPOSITORY.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.GET_DOMAINS.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.GET_MBEAN_INFO.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.GET_OBJECT_INSTANCE.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.IS_INSTANCE_OF.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.QUERY_MBEANS.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.QUERY_NAMES.
	    getOrdinal()] = true;
	isReadAction[AccessControlActionEnum.REMOVE_NOTIFICATION_LISTENER.
	    getOrdinal()] = true;
    }

    /**
     * Return true if action is a read action
     */
    public static boolean isReadAction(AccessControlActionEnum action) {
	// The ordinal must lie between zero and the enum size minus one, because the array is sized
	// from the enum set.
	return isReadAction[action.getOrdinal()];
    }

    /**
     * Return the entire principal map.  This should be used judiciously.
     */
    public static Map getPrincipalMap() {
	// This is the live synchronized map. Keys are Principal classes and values are LinkedLists of
	// AccessController, tried in list order. The null key holds the daemon list.
	return principalMap;
    }

    /*
     * Store the daemon access controller in the principalMap.
     * When a request comes in without a Subject, check it against the
     * daemon access controller.
     *
     */

    static {
	LinkedList ll = new LinkedList();
	ll.add(new DaemonAccessController());
	// The null key is looked up only for requests that have no subject.
	principalMap.put(null, ll);
    }

    /**
     * Make a decision on whether a request is acceptable or not.
     * The request is presented as a request for permission to perform
     * an action on an MBean.<br>
     *
     * We normally get the classname from the specified MBean.  If anything
     * goes wrong obtaining it, permission is denied.
     *
     * On passing a non-null value as classname, and on the models of
     * permissions this presents to the JVM policy, see comments to the
     * classname parameter on AccessController.checkMBeanPermission.
     *
     * @param classloader the ClassLoader for which we wish permission
     * @param classname the class name in the security check
     * @param member null, or the member of the class, being an MBean
     * attribute, or the name of a method being invoked,  in the security
     * check
     * @param objectName the ObjectName of the instance being accessed
     * @param action the type of access
     * @exception SecurityException if permission denied
     * @see AccessController#checkMBeanPermission
     */
    public static void checkMBeanPermission(ClassLoader classloader,
            String classname, String member, ObjectName objectName,
            AccessControlActionEnum action) throws SecurityException {

        // No subject is passed, so the subject is taken from the current AccessControlContext.
        MBeanServerInterceptor mbsi = DispatchInterceptor.getDispatchInterceptor(com.sun.cacao.container.Container.getMbs());
        checkMBeanPermission(null, classloader, classname, member,
                objectName, action, mbsi);
    }

    /**
     * Make a decision on whether a request is acceptable or not.
     * The request is presented as a request for permission to perform
     * an action on an MBean.<br>
     * The call will also check if the current AccessControlContext has
     * a Subject.<br>
     *
     * We normally get the classname from the specified MBean.  If anything
     * goes wrong obtaining it, permission is denied.
     *
     * On passing a non-null value as classname, and on the models of
     * permissions this presents to the JVM policy, see comments to the
     * classname parameter on AccessController.checkMBeanPermission.
     *
     * @param subject the Subject for which we wish permission
     * @param classloader the ClassLoader one to use for determining
     * attributes
     * @param classname the class name in the security check
     * @param member null or the member of the class, being an MBean
     * attribute or the name of a Method being invoked in the security
     * check
     * @param objectName the ObjectName of the instance being accessed
     * @param action the type of access
     * @exception SecurityException if permission denied
     * @see AccessController#checkMBeanPermission
     */
    public static void checkMBeanPermission(Subject subject,
            ClassLoader classloader, String classname, String member,
            ObjectName objectName, AccessControlActionEnum action,
            MBeanServerInterceptor mbsi)
            throws SecurityException {
        /*
         * If the objectName is null there is nothing to check
         */
        if (objectName == null) {
            // A null ObjectName returns at once, with no check and no audit record.
            return;
        }
        if (subject == null) {
            AccessControlContext acc = java.security.AccessController.
                    getContext();
            subject = Subject.getSubject(acc);
        }

        /*
         * If the request is on behalf of the container, do not
         * perform any check.
         */
        if (subject != null && subject.equals(
                ContainerPrivate.getContainerSubject())) {
            // Requests made as the container subject skip all checks and are never audited.
            return;
        }

        /*
         * Determine the classname if necessary
         * Get the classloader if it has not been supplied
         */
        try {
            // The class loader is resolved only when the class name is missing. A caller who
            // supplies a class name with a null loader keeps the null, and getPropertiesForClass
            // then returns null.
            if (classname == null) {
                classname = mbsi.getMBeanInfo(objectName).getClassName();
                if (classloader == null) {
                    classloader = mbsi.getClassLoaderFor(objectName);
                }
                if (classloader == null) {
                    // This falls back to the dispatcher's own loader so that the properties lookup
                    // has a loader to search.
                    classloader = AccessControlDispatcher.class.getClassLoader();
                }
            }
        } catch (InstanceNotFoundException e) {
            // A missing MBean is not treated as a denial. No check or audit happens, and the
            // request goes on.
            return;		/* let the normal return happen */
        } catch (Throwable e) {
            // Any other failure while fetching MBean info is audited as refused and turned into a
            // SecurityException with the original as its cause.
            StringBuffer sb = (new StringBuffer("caught exception doing " +
                    "security on ")).append(objectName).append(" : ").
                    append(action);
            logger.log(Level.FINE, sb.toString(), e);
            AuditRecord auditRecord = new MBeanServerAccessAuditRecord(subject,
                    false, isReadAction[action.getOrdinal()], objectName,
                    member, action);

            Audit.audit(auditRecord);

            SecurityException s = new SecurityException(
                    "security lookup problem ");
            s.initCause(e);
            throw s;
        }

        /*
         * If there is no subject, then apply the daemon access controller.
         *
         */
        if (subject == null) {
            try {
                LinkedList acl = (LinkedList) principalMap.get(null);
                // The principal passed is null, which is the only case in which
                // DaemonAccessController grants.
                checkAclList(acl, subject, null, classloader, classname,
                        member, objectName, action);
                // On a SecurityException the code falls through to the denial audit and the throw
                // at the end.
                return;
            } catch (SecurityException e) {
                // The daemon access controller threw a SecurityException.
                StringBuffer sb = new StringBuffer();
                Throwable th = e;
                while (th != null) {
                    if (th != e) {
                        sb.append("\nCaused by: ");
                    }
                    String msg = th.getMessage();
                    if (msg != null) {
                        sb.append(msg);
                    }
                    th = th.getCause();
                }
                logger.log(Level.FINEST, "Security exception thrown : " + sb);
            }
        } else {

            /*
             * Get the list of access controllers for each principal
             * of this subject.
             * Check each of them in order, unwinding any exceptions and
             * logging them.
             * Return if any access controller grants permission
             */
            Set principals = subject.getPrincipals();
            // Principals are tried in set iteration order, and the first one whose list grants
            // ends the check. An empty principal set goes straight to denial.
            Iterator i = principals.iterator();
            while (i.hasNext()) {
                try {
                    Principal principal = (Principal) i.next();

                    // A principal class with no entry gives a null list, which checkAclList refuses
                    // like a list where no controller grants.
                    LinkedList acl =
                            (LinkedList) principalMap.get(principal.getClass());

                    checkAclList(acl, subject, principal, classloader,
                            classname, member, objectName, action);
                    return;
                } catch (SecurityException e) {
                    // The principal being currently tested by the access
                    // controller lacks the required permissions.
                    logger.log(Level.FINEST, "Security exception thrown", e);
                }
            }
        }

        /*
         * No access controllers granted permission, audit, log and error.
         */
        AuditRecord auditRecord = new MBeanServerAccessAuditRecord(subject,
                false, isReadAction[action.getOrdinal()], objectName, member,
                action);

        Audit.audit(auditRecord);
        logger.log(Level.FINEST,
                "Security - permission denied - no access controller gave " +
                "authorization");

        throw new SecurityException("permission not granted");
    }

    /**
     * Controllers are asked in list order and the first to return true grants. A SecurityException
     * thrown by a controller propagates at once, so later controllers are not asked.
     */
    private static void checkAclList(LinkedList acl, Subject subject,
Principal principal, ClassLoader classloader,
String classname, String member, ObjectName objectName,
AccessControlActionEnum action
) throws SecurityException {
	/*
	 * If there are no access controllers the check fails; else
	 * check the list of access controllers, in the order in which
	 * they were added.
	 */
	if (acl == null) {
	    throw new SecurityException("No access controller for this principal");
	}

	Iterator i = acl.iterator();
	while (i.hasNext()) {
	    AccessController ac = (AccessController) i.next();
	    if (ac.checkMBeanPermission(principal, classloader,
				    classname, member, objectName, action)) {

		/*
		 * The access controller that granted permission now
		 * gets recorded.  Determine whether this is a read
		 * operation.
		 */
			boolean isRead = isReadAction[action.getOrdinal()];
		// Non-read actions may still be classified as reads from the class's audit properties, for
		// INVOKE only.
		if (! isRead) {
		    isRead = getAuditReadStatus(classname, classloader,
						member, action);
		}

		// Grants for write actions are always audited. Grants for reads are audited only when the
		// audit layer asks for reads.
		if (!isRead || Audit.isInterestedInReads()) {
		    AuditRecord auditRecord =
			new MBeanServerAccessAuditRecord(subject, true, isRead,
				       objectName, member, action);
		    Audit.audit(auditRecord);
		}
		return;
	    }
	}
	throw new SecurityException("No access controller gave permission");
    }

    /**
     * Determine whether an access is read or write.
     * This is done by looking in the <classname>.audit.properties
     * file and determining whether the attribute or method name
     * is read or write.
     *
     * @return true if a read operation.
     */
    private static boolean getAuditReadStatus(String classname,
ClassLoader classloader, String member,
AccessControlActionEnum action
) {

	/*
	 * The getter-specific actions do not require looking up
	 * properties files because they have already been classified
	 * above. We only need to look up properties files for actions
	 * which are specific to certain MBeans (methods invocations).
	 */
	if (isReadAction[action.getOrdinal()]) {
	    // This repeats the caller's table lookup, so the method also gives the right answer when
	    // called directly.
	    return true;
	}

	/*
	 * Only methods need be checked
	 */
	if (action != AccessControlActionEnum.INVOKE) {
	    return false;
	}

    Properties properties = null;
    try {
        properties = getPropertiesForClass(classname, "audit", classloader,
                com.sun.cacao.container.Container.getMbs());
    } catch (Exception e){
        logger.log(Level.FINE, "Cannot find audit meta-data properties file " +
            "for {0}", classname);
        // If the properties cannot be obtained, the access is treated as a write and is therefore
        // always audited.
        return false;
    }
	if (properties == null) {
	    return false;
	}

	String attrs = null;
	if (member != null) {
	    // The key "invoke.<member>" is tried first, then the plain "invoke" default. For example,
	    // "invoke.getStatus=read" marks only getStatus as a read.
	    attrs = properties.getProperty("invoke" + "." + member);
	}
	if (attrs == null) {
	    attrs = properties.getProperty("invoke");
	}
	if (attrs == null) {
	    return false;
	}
	attrs = attrs.trim();
	// The match is exact and case sensitive after trimming, so any value other than "read" means
	// write.
	return "read".equals(attrs);
    }

    private static Map mbeanServerMap;
    static {
        // Keyed weakly by MBeanServer, so a cache disappears once its server is no longer
        // referenced.
        mbeanServerMap = new WeakHashMap();
    }

    /**
     * Obtain a properties file given the name of a class and a qualifier.
     * The qualifer should be anything except for the strings
     * "properties", and "class".
     * The caller can then obtain a property for a given key.
     *
     * @param classname the fully qualified name of the class,
     * without the .class at the end.
     * @param qualifier the qualifier.  The resulting file will be
     * &lt;classname&gt;.&lt;qualifier&gt;.properties, looked up through
     * classLoader for the class and then its superclasses.
     * @param classLoader the ClassLoader for which the properties
     * are being requested.
     * @return the Properties required, or null if they don't exist.
     */
public static Properties getPropertiesForClass(String classname, String qualifier, ClassLoader classLoader) {
    return getPropertiesForClass(classname, qualifier, classLoader,
                    com.sun.cacao.container.Container.getMbs());
}

/**
 * The cache runs MBeanServer, then ClassLoader (both weak), then class name, then qualifier, then
 * Properties. A stored null records that no file was found, so the search is not repeated.
 */
public static Properties getPropertiesForClass(String classname, String qualifier, ClassLoader classLoader, MBeanServer mbs) {

	if (classLoader == null) {
	    // A null loader returns null and nothing is cached.
	    return null;
	}
	/*
	 * Cache properties to make sure we only obtain them once.
	 * Synchronize for speed, in case two threads are doing the
	 * same thing at the same time and we don't want to do it
	 * twice.  This might fail occasionally but will get populated
	 * in the end.
	 *
	 * Set up map of classloader to classname->qualifier->Properties
	 */
	Map classloaderClassnameMap;
	synchronized (mbeanServerMap) {
	    classloaderClassnameMap = (Map) mbeanServerMap.get(mbs);
	    if (classloaderClassnameMap == null) {
		classloaderClassnameMap = Collections.synchronizedMap(new WeakHashMap());
		mbeanServerMap.put(mbs, classloaderClassnameMap);
	    }
	}
	/* Set up map for classname/properties for the given classloader */
	Map classnameQualifierMap = (Map) classloaderClassnameMap.get(classLoader);
	Map qualifierPropertiesMap = null;
	Properties properties = null;
	if (classnameQualifierMap != null) {
	    /* Get map for the given classname */
		qualifierPropertiesMap = (Map) classnameQualifierMap.get(classname);
	    if (qualifierPropertiesMap != null) {
		/* Get properties for the given qualifier */
		properties = (Properties) qualifierPropertiesMap.get(qualifier);
		// containsKey separates a cached "not found" from a qualifier that was never looked up.
		if (properties == null &&
		qualifierPropertiesMap.containsKey(qualifier)) {
		    return null;
		}
	    }
	}
	if (properties == null) {
	    /*
	     * The classloader and/or classname and/or qualifier has not
	     * been mapped to a Properties object so we must try to load
	     * it.
	     * If no Properties file can be found, the map will be outfitted
	     * with nulls.
	     */
	    Class clazz = null;	/* The class we're handling now */
	    try {
		// Passing false for initialize keeps the lookup from running the class's static
		// initializers.
		clazz = Class.forName(classname, false, classLoader);

		/*
		 * When looking for a properties file, start with the subclass
		 * and move up the inheritance scheme until
		 * a) one is found, or
		 * b) we reach null.
		 */
		InputStream inputStream = null;
		while (inputStream == null) {
		    // For example, class a.b.Foo with qualifier "audit" gives "a/b/Foo.audit.properties".
		    String propertyFileName = clazz.getName().replace('.', '/') +
		        "." + qualifier + ".properties";
		    /*
		     * Make sure anything that happens here never results in an
		     * Exception.  Catch any Exception and set the inputStream
		     * to null so the above line will iterate through the hierarchy.
		     */
		    try {
			// Exceptions are swallowed so that the search moves on to the superclass.
			inputStream =
			    classLoader.getResourceAsStream(propertyFileName);
		    } catch (Exception e) {
			inputStream = null;
		    }
		    if (inputStream == null) {

			/*
			 * Nothing was found for this class.
			 * Get superclass and loop.
			 */
			clazz = clazz.getSuperclass();
			if (clazz == null) {
			    // The top of the hierarchy was passed without finding a file, so null is cached
			    // below.
			    break;
			}
		    }
		}

		/* Load the properties file if found */
		if (inputStream != null) {
		    properties = new Properties();
		    try {
			properties.load(inputStream);
		    } catch (IOException e) {
			logger.log(Level.WARNING, 
"IOException reading {0} properties file for class: {1}",
                            new Object[]{qualifier, classname});
			// A read failure returns null without caching, so the next call tries again.
			return null;
		    } finally {
			try {
			    inputStream.close();
			} catch (IOException e) {
			    logger.log(Level.FINEST, "Unable to close properties stream", e);
			}
		    }
		}
	    } catch (ClassNotFoundException e) {
		// An unknown class falls through and caches null for this loader, class name and
		// qualifier.
		logger.log(Level.FINER, "Unable to find class named : {0}", classname);
	    }
	    /*
	     * We have either
	     * a) found a properties file, or
	     * b) failed to find one
	     * In either case, we want to map the null or the properties
	     * file
	     */
	    if (classnameQualifierMap == null) {
		classnameQualifierMap = Collections.synchronizedMap(new HashMap());
		synchronized (classloaderClassnameMap) {
		classloaderClassnameMap.put(classLoader, classnameQualifierMap);
		}
	    }
	    if (qualifierPropertiesMap == null) {
		qualifierPropertiesMap = Collections.synchronizedMap(new HashMap());
		synchronized (classnameQualifierMap) {
		classnameQualifierMap.put(classname, qualifierPropertiesMap);
		}
	    }
	    // The stored value may be null, which is the negative result checked by the containsKey
	    // test above.
	    qualifierPropertiesMap.put(qualifier, properties);
	}
	return properties;
    }
 
    /**
     * Since we get callbacks even when there is no subject, we need to
     * provide an access controller that handles the case where we
     * have no subject.  It allows access only when no principal is given.
     */
    private static class DaemonAccessController implements AccessController {
        /**
         * Check permission.
         * @param principal - the principal known to this AccessControllerImpl, which could be null;
         */
        public boolean checkMBeanPermission(java.security.Principal principal, ClassLoader classloader, String classname, String member, ObjectName objectName, AccessControlActionEnum action) throws SecurityException {
	    // This grants only when no principal is given, so it lets through only subject-less
	    // requests routed via the null key.
	    return principal == null;
        }
    }
}
