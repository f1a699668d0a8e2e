/*
 * Sits between the MBean server's callers and its previous interceptor: install or
 * getDispatchInterceptor yields the instance, virtual MBean interceptors then add themselves
 * through getDomainDispatcher, and every MBeanServer method either checks access and routes by
 * name or, when it names no MBean, goes straight to the next interceptor. The domain map is the
 * only shared mutable state; it is guarded by the instance lock, while the permission check's
 * thread-local flag keeps each thread's checks from nesting. Queries are answered by merging the
 * next interceptor's names with those of every virtual interceptor and dropping the names the
 * caller may not see, and the other query-based answers, the MBean count and the domain list, are
 * built on that merge.
 */
package com.sun.cacao.agent;

import com.sun.cacao.agent.auth.AccessControlActionEnum;
import com.sun.cacao.agent.auth.AccessControlDispatcher;
import com.sun.jdmk.JdmkMBeanServer;
import com.sun.jdmk.interceptor.MBeanServerInterceptor;

import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * The container's MBean server interceptor. Each call naming an MBean is
 * first checked by {@link AccessControlDispatcher#checkMBeanPermission}
 * (query results are filtered name by name), then handed to the virtual
 * MBean interceptor serving that name (see {@link #getDomainDispatcher}),
 * or else to the next interceptor, normally the MBean server's own.
 * An interceptor obtained before the MBean server exists knows no MBean.
 */
public class DispatchInterceptor implements MBeanServerInterceptor {

    /**
     * Set while this thread checks a permission: the look-ups the check
     * makes through this interceptor are not checked again.
     */
    private static final ThreadLocal checking = new ThreadLocal();

    /** The interceptor calls go to when no virtual interceptor serves them. */
    private final MBeanServer next;

    /** Domain to DomainDispatcherInterceptorSet. */
    private final Map dispatchers = new HashMap();

    /**
     * The constructor is private: instances come only from install or getDispatchInterceptor, and
     * next is null only when getDispatchInterceptor is given null.
     */
    private DispatchInterceptor(MBeanServer next) {
        this.next = next;
    }

    /**
     * Put a dispatch interceptor in front of the server's current
     * interceptor.
     *
     * @return the interceptor installed
     */
    public static DispatchInterceptor install(JdmkMBeanServer mbs) {
        // The server's current interceptor becomes next, so every call this object does not serve
        // virtually ends up where it went before the install.
        DispatchInterceptor di =
            new DispatchInterceptor(mbs.getMBeanServerInterceptor());
        mbs.setMBeanServerInterceptor(di);
        return di;
    }

    /**
     * @param mbs the MBean server, or null if it does not exist yet
     * @return the dispatch interceptor installed in <code>mbs</code>, or a
     * new one in front of <code>mbs</code> if none is installed
     */
    public static DispatchInterceptor getDispatchInterceptor(MBeanServer mbs) {
        // Only a JdmkMBeanServer exposes its interceptor chain; for any other server, or null, a
        // fresh instance is returned on each call, so domain dispatchers created on it are not
        // seen by later callers.
        if (mbs instanceof JdmkMBeanServer) {
            MBeanServerInterceptor i =
                ((JdmkMBeanServer) mbs).getMBeanServerInterceptor();
            if (i instanceof DispatchInterceptor) {
                return (DispatchInterceptor) i;
            }
        }
        // The new instance is not set into mbs: it only forwards to mbs, or, with a null mbs, can
        // reach only the virtual interceptors later added to it.
        return new DispatchInterceptor(mbs);
    }

    /**
     * @return the dispatcher of the calls made on <code>domain</code>,
     * created on first use; virtual MBean interceptors add themselves to it
     */
    public synchronized DomainDispatcherInterceptorSet getDomainDispatcher(
        String domain) {
        // The map is read under the same lock in target and query, so a set created here is
        // visible to routing as soon as this returns.
        DomainDispatcherInterceptorSet set =
            (DomainDispatcherInterceptorSet) dispatchers.get(domain);
        if (set == null) {
            set = new DomainDispatcherInterceptorSet(domain);
            dispatchers.put(domain, set);
        }
        return set;
    }

    private void check(ObjectName name, String member,
                       AccessControlActionEnum action) {
        check(name, null, null, member, action);
    }

    /**
     * @param className null, or the class of an MBean not yet registered
     * @param loader the loader of that class
     */
    private void check(ObjectName name, String className, ClassLoader loader,
                       String member, AccessControlActionEnum action) {
        // A check already running on this thread makes nested checks return at once; the flag is
        // set before the call and cleared in finally, so a refusal thrown by the dispatcher still
        // leaves the next call on this thread checked.
        if (checking.get() != null) {
            return;
        }
        checking.set(Boolean.TRUE);
        try {
            // A refusal arrives as a SecurityException, which query catches per name and every
            // other method lets reach the caller before any routing is done.
            AccessControlDispatcher.checkMBeanPermission(null, loader,
                className, member, name, action, this);
        } finally {
            checking.remove();
        }
    }

    private MBeanServer next() {
        // Used by the methods that name no MBean or skip virtual routing; with no server they fail
        // with IllegalStateException, unlike target, which reports InstanceNotFoundException.
        if (next == null) {
            throw new IllegalStateException("No MBean server yet");
        }
        return next;
    }

    /**
     * @return the virtual interceptor serving <code>name</code>, else the
     * next interceptor
     */
    private MBeanServer target(ObjectName name)
        throws InstanceNotFoundException {
        // A null name skips the virtual look-up and goes to next; for com.example:type=Foo the set
        // of domain com.example is asked, and only if it has an interceptor for that exact name is
        // the call served virtually.
        if (name != null) {
            DomainDispatcherInterceptorSet set;
            // The lock covers only the map read; getInterceptor runs outside it, so a call inside
            // a virtual interceptor does not hold up routing for other threads.
            synchronized (this) {
                set = (DomainDispatcherInterceptorSet)
                    dispatchers.get(name.getDomain());
            }
            VirtualMBeanSupport v =
                (set == null) ? null : set.getInterceptor(name);
            if (v != null) {
                return v;
            }
        }
        // With no server an unknown name reads as not found, which lets isRegistered answer false
        // instead of failing.
        if (next == null) {
            throw new InstanceNotFoundException(String.valueOf(name));
        }
        return next;
    }

    /**
     * Registration paths cannot report InstanceNotFoundException in every overload, so an unserved
     * name with no server fails through next() with IllegalStateException instead.
     */
    private MBeanServer registrationTarget(ObjectName name) {
        try {
            return target(name);
        } catch (InstanceNotFoundException e) {
            return next();
        }
    }

    /**
     * The names the next interceptor and every virtual interceptor give
     * for the query, less those the caller may not see.
     */
    private Set query(ObjectName pattern, QueryExp query,
                      AccessControlActionEnum action) {
        // A HashSet merges a name returned both by next and by a virtual interceptor into one
        // entry.
        Set names = new HashSet();
        if (next != null) {
            names.addAll(next.queryNames(pattern, query));
        }
        Object[] sets;
        // The sets are copied under the lock and asked outside it, so querying a virtual
        // interceptor never runs with the map locked.
        synchronized (this) {
            sets = dispatchers.values().toArray();
        }
        for (int i = 0; i < sets.length; i++) {
            Iterator it = ((DomainDispatcherInterceptorSet) sets[i]).
                getInterceptors().iterator();
            while (it.hasNext()) {
                try {
                    for (Object n : ((MBeanServer) it.next()).
                             queryNames(pattern, query)) {
                        // Virtual results are matched again against the pattern, so an interceptor
                        // that returns extra names cannot widen the answer; a null pattern keeps
                        // every name.
                        if (pattern == null || pattern.apply((ObjectName) n)) {
                            names.add(n);
                        }
                    }
                } catch (IllegalStateException e) {
                    // a locked virtual interceptor serves no MBean
                }
            }
        }
        // Each name is checked on its own with no member; a refused name is dropped silently
        // rather than failing the whole query, e.g. ten names with three refused give seven.
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            try {
                check((ObjectName) it.next(), null, action);
            } catch (SecurityException e) {
                it.remove();
            }
        }
        return names;
    }

    //
    // MBeanServer methods.
    //

    public ObjectInstance createMBean(String className, ObjectName name)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException {
        // The class name is passed because the MBean does not exist yet; the loader stays null
        // since no class has been loaded at this point.
        check(name, className, null, null,
              AccessControlActionEnum.CREATE_MBEAN);
        return registrationTarget(name).createMBean(className, name);
    }

    public ObjectInstance createMBean(String className, ObjectName name,
                                      ObjectName loaderName)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException, InstanceNotFoundException {
        check(name, className, null, null,
              AccessControlActionEnum.CREATE_MBEAN);
        return registrationTarget(name).createMBean(className, name,
                                                    loaderName);
    }

    public ObjectInstance createMBean(String className, ObjectName name,
                                      Object[] params, String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException {
        check(name, className, null, null,
              AccessControlActionEnum.CREATE_MBEAN);
        return registrationTarget(name).createMBean(className, name, params,
                                                    signature);
    }

    public ObjectInstance createMBean(String className, ObjectName name,
                                      ObjectName loaderName, Object[] params,
                                      String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException, InstanceNotFoundException {
        check(name, className, null, null,
              AccessControlActionEnum.CREATE_MBEAN);
        return registrationTarget(name).createMBean(className, name,
            loaderName, params, signature);
    }

    /**
     * Here the object exists, so both its class name and its class's loader go to the check; a
     * null object fails with NullPointerException before any check.
     */
    public ObjectInstance registerMBean(Object object, ObjectName name)
        throws InstanceAlreadyExistsException, MBeanRegistrationException,
               NotCompliantMBeanException {
        check(name, object.getClass().getName(),
              object.getClass().getClassLoader(), null,
              AccessControlActionEnum.REGISTER_MBEAN);
        return registrationTarget(name).registerMBean(object, name);
    }

    public void unregisterMBean(ObjectName name)
        throws InstanceNotFoundException, MBeanRegistrationException {
        // Checking before routing means a refused caller gets a SecurityException even for a name
        // that is not registered.
        check(name, null, AccessControlActionEnum.UNREGISTER_MBEAN);
        target(name).unregisterMBean(name);
    }

    public ObjectInstance getObjectInstance(ObjectName name)
        throws InstanceNotFoundException {
        check(name, null, AccessControlActionEnum.GET_OBJECT_INSTANCE);
        return target(name).getObjectInstance(name);
    }

    public Set queryMBeans(ObjectName name, QueryExp query) {
        // getObjectInstance is called on the target directly, not on this, so names already
        // checked by query are not checked a second time.
        Set result = new HashSet();
        for (Object n : query(name, query,
                              AccessControlActionEnum.QUERY_MBEANS)) {
            try {
                result.add(target((ObjectName) n).
                           getObjectInstance((ObjectName) n));
            } catch (InstanceNotFoundException e) {
                // gone since the query
            }
        }
        return result;
    }

    public Set queryNames(ObjectName name, QueryExp query) {
        return query(name, query, AccessControlActionEnum.QUERY_NAMES);
    }

    /**
     * No permission check is made here; a name served by neither a virtual interceptor nor a
     * server reads as unregistered.
     */
    public boolean isRegistered(ObjectName name) {
        try {
            return target(name).isRegistered(name);
        } catch (InstanceNotFoundException e) {
            return false;
        }
    }

    public Integer getMBeanCount() {
        // Counting the filtered query means the caller sees only the MBeans it may query: ten
        // registered names with three refused give 7.
        return Integer.valueOf(query(null, null,
            AccessControlActionEnum.QUERY_NAMES).size());
    }

    public Object getAttribute(ObjectName name, String attribute)
        throws MBeanException, AttributeNotFoundException,
               InstanceNotFoundException, ReflectionException {
        check(name, attribute, AccessControlActionEnum.GET_ATTRIBUTE);
        return target(name).getAttribute(name, attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes)
        throws InstanceNotFoundException, ReflectionException {
        // Every attribute is checked before any is read, so one refused name throws and none of
        // them is returned.
        for (int i = 0; i < attributes.length; i++) {
            check(name, attributes[i], AccessControlActionEnum.GET_ATTRIBUTE);
        }
        return target(name).getAttributes(name, attributes);
    }

    public void setAttribute(ObjectName name, Attribute attribute)
        throws InstanceNotFoundException, AttributeNotFoundException,
               InvalidAttributeValueException, MBeanException,
               ReflectionException {
        check(name, attribute.getName(),
              AccessControlActionEnum.SET_ATTRIBUTE);
        target(name).setAttribute(name, attribute);
    }

    public AttributeList setAttributes(ObjectName name,
                                       AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException {
        // As with getAttributes, all names are checked first and one refusal stops the whole
        // update.
        for (Object a : attributes) {
            check(name, ((Attribute) a).getName(),
                  AccessControlActionEnum.SET_ATTRIBUTE);
        }
        return target(name).setAttributes(name, attributes);
    }

    public Object invoke(ObjectName name, String operationName,
                         Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException,
               ReflectionException {
        check(name, operationName, AccessControlActionEnum.INVOKE);
        return target(name).invoke(name, operationName, params, signature);
    }

    /**
     * Calls that name no MBean are not checked and never reach a virtual interceptor.
     */
    public String getDefaultDomain() {
        return next().getDefaultDomain();
    }

    public String[] getDomains() {
        // Built from this object's filtered queryNames, so only visible domains appear; the
        // TreeSet sorts and merges them, e.g. a:x=1, b:y=2, a:z=3 give {"a", "b"}.
        Set domains = new TreeSet();
        for (Object n : queryNames(null, null)) {
            domains.add(((ObjectName) n).getDomain());
        }
        return (String[]) domains.toArray(new String[0]);
    }

    public void addNotificationListener(ObjectName name,
                                        NotificationListener listener,
                                        NotificationFilter filter,
                                        Object handback)
        throws InstanceNotFoundException {
        // Listener calls are checked with no member, as an action on the MBean as a whole.
        check(name, null, AccessControlActionEnum.ADD_NOTIFICATION_LISTENER);
        target(name).addNotificationListener(name, listener, filter,
                                             handback);
    }

    public void addNotificationListener(ObjectName name, ObjectName listener,
                                        NotificationFilter filter,
                                        Object handback)
        throws InstanceNotFoundException {
        check(name, null, AccessControlActionEnum.ADD_NOTIFICATION_LISTENER);
        target(name).addNotificationListener(name, listener, filter,
                                             handback);
    }

    public void removeNotificationListener(ObjectName name,
                                           ObjectName listener)
        throws InstanceNotFoundException, ListenerNotFoundException {
        check(name, null,
              AccessControlActionEnum.REMOVE_NOTIFICATION_LISTENER);
        target(name).removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name,
                                           ObjectName listener,
                                           NotificationFilter filter,
                                           Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {
        check(name, null,
              AccessControlActionEnum.REMOVE_NOTIFICATION_LISTENER);
        target(name).removeNotificationListener(name, listener, filter,
                                                handback);
    }

    public void removeNotificationListener(ObjectName name,
                                           NotificationListener listener)
        throws InstanceNotFoundException, ListenerNotFoundException {
        check(name, null,
              AccessControlActionEnum.REMOVE_NOTIFICATION_LISTENER);
        target(name).removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name,
                                           NotificationListener listener,
                                           NotificationFilter filter,
                                           Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {
        check(name, null,
              AccessControlActionEnum.REMOVE_NOTIFICATION_LISTENER);
        target(name).removeNotificationListener(name, listener, filter,
                                                handback);
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
        throws InstanceNotFoundException, IntrospectionException,
               ReflectionException {
        check(name, null, AccessControlActionEnum.GET_MBEAN_INFO);
        return target(name).getMBeanInfo(name);
    }

    public boolean isInstanceOf(ObjectName name, String className)
        throws InstanceNotFoundException {
        check(name, null, AccessControlActionEnum.IS_INSTANCE_OF);
        return target(name).isInstanceOf(name, className);
    }

    public Object instantiate(String className)
        throws ReflectionException, MBeanException {
        // instantiate names no MBean, so it is neither checked nor routed virtually.
        return next().instantiate(className);
    }

    public Object instantiate(String className, ObjectName loaderName)
        throws ReflectionException, MBeanException,
               InstanceNotFoundException {
        return next().instantiate(className, loaderName);
    }

    public Object instantiate(String className, Object[] params,
                              String[] signature)
        throws ReflectionException, MBeanException {
        return next().instantiate(className, params, signature);
    }

    public Object instantiate(String className, ObjectName loaderName,
                              Object[] params, String[] signature)
        throws ReflectionException, MBeanException,
               InstanceNotFoundException {
        return next().instantiate(className, loaderName, params, signature);
    }

    @SuppressWarnings("deprecation")
    public ObjectInputStream deserialize(ObjectName name, byte[] data)
        throws InstanceNotFoundException, OperationsException {
        // Deserializing with an MBean's name uses that MBean's class loader, so it is checked as
        // GET_CLASS_LOADER_FOR on that name.
        check(name, null, AccessControlActionEnum.GET_CLASS_LOADER_FOR);
        return target(name).deserialize(name, data);
    }

    @SuppressWarnings("deprecation")
    public ObjectInputStream deserialize(String className, byte[] data)
        throws OperationsException, ReflectionException {
        return next().deserialize(className, data);
    }

    @SuppressWarnings("deprecation")
    public ObjectInputStream deserialize(String className,
                                         ObjectName loaderName, byte[] data)
        throws InstanceNotFoundException, OperationsException,
               ReflectionException {
        // The loader name is checked as GET_CLASS_LOADER, but the call goes to next directly, so a
        // virtual MBean cannot serve as the loader here.
        check(loaderName, null, AccessControlActionEnum.GET_CLASS_LOADER);
        return next().deserialize(className, loaderName, data);
    }

    public ClassLoader getClassLoaderFor(ObjectName mbeanName)
        throws InstanceNotFoundException {
        check(mbeanName, null, AccessControlActionEnum.GET_CLASS_LOADER_FOR);
        // The name is checked before routing, like the other calls that name an MBean, and then
        // served by its virtual interceptor if one has it.
        return target(mbeanName).getClassLoaderFor(mbeanName);
    }

    public ClassLoader getClassLoader(ObjectName loaderName)
        throws InstanceNotFoundException {
        check(loaderName, null, AccessControlActionEnum.GET_CLASS_LOADER);
        return target(loaderName).getClassLoader(loaderName);
    }

    /**
     * The repository comes from next alone; virtual interceptors add nothing to it.
     */
    public ClassLoaderRepository getClassLoaderRepository() {
        return next().getClassLoaderRepository();
    }
}
