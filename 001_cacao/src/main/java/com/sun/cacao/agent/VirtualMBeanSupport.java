package com.sun.cacao.agent;

import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.cacao.element.ElementSupport;
import com.sun.jdmk.JdmkMBeanServer;
import com.sun.jdmk.interceptor.MBeanServerInterceptor;

import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * Handles management of virtually instantiated MBeans.
 */
public abstract class VirtualMBeanSupport
    extends ElementSupport
    implements MBeanServerInterceptor, MBeanServer, VirtualMBeanSupportMBean
{

    //
    // Constructors.
    //

    /**
     * Construct an Virtual MBean Interceptor.
     *
     * @param dispatcher
     * @param delegate
     *
     * @throws IllegalArgumentException if <code>dispatcher</code> is
     * <code>null</code>.
     */
    public VirtualMBeanSupport(
        DomainDispatcher dispatcher,
        MBeanServerDelegate delegate) {
        // The element is built with a null argument. The object name used later comes from
        // getObjectName().
        super(null);

        // Only the dispatcher is mandatory. A null delegate is replaced below.
        if (dispatcher == null) {
            throw new IllegalArgumentException(
                "Bad initialization: cannot understand null parameter");
        }

        // Outside unit tests, a missing delegate is taken from the container's MBean server. That
        // server is cast to JdmkMBeanServer, so it must be of that type.
        if (delegate == null && ! ContainerPrivate.isInUnitTest()) {
            final JdmkMBeanServer mbs = (JdmkMBeanServer) Container.getMbs();
            delegate = mbs.getMBeanServerDelegate();
        }

        this.dispatcher = dispatcher;
        this.delegate = delegate;

        try {
            // This name is the source of the notifications forwarded through the delegate in
            // sendMBeanServerNotifications.
            delegateName =
                new ObjectName("JMImplementation:type=MBeanServerDelegate");
        } catch (final Exception e) {
            // Since the ObjectName is well-formed, this is a programming
            // error, and there should be no exception.
            logger.log(Level.WARNING,
                       "Unexpected exception initializing class", e);
            // The failure is logged and then rethrown unchecked, so the object is never left
            // without a delegate name.
            throw new RuntimeException("Unexpected exception", e);
        }
    }


    //
    // Internal methods.
    //

    protected MBeanServerDelegate getDelegate() {
        return delegate;
    }

    protected ObjectName getDelegateObjectName() {
        return delegateName;
    }

    protected DomainDispatcher getDomainDispatcher() {
        return dispatcher;
    }


    //
    // Management accessors.
    //

    /**
     * Whether JMX 1.2 registration notifications are sent for each
     * virtual MBean.
     */
    public boolean isJMX12RegistrationNotificationCompliant() {
        return isJMX12RegistrationNotificationCompliant;
    }

    public void setJMX12RegistrationNotificationCompliant(boolean value) {
        logger.log(Level.FINER,
                   "setting JMX12RegistrationNotificationCompliant flag to "
                   + "{0}",
                   new Boolean(value));
        isJMX12RegistrationNotificationCompliant = value;
    }


    //
    // VirtualMBeanSupportMBean methods.
    //

    /**
     * Get the array of managed object name patterns.
     */
    public abstract ObjectName[] getManagedObjectNamePatterns();


    //
    // VirtualMBeanSupport methods.
    //

    /**
     * Send a MBeanServerNotification for each managed object name
     * pattern. If JMX 1.2 compliance is enabled, also send one for each
     * MBean matching a pattern, both from this MBean and through the
     * MBeanServerDelegate.
     */
    protected void sendMBeanServerNotifications(final String notifType) {
        // Patterns come first so every listener on this MBean gets one notification per managed
        // pattern, whatever the compliance flag says. An empty pattern array sends nothing at all.
        final ObjectName[] onPatterns = getManagedObjectNamePatterns();
        for (int i = 0; i < onPatterns.length; i++) {
           sendMBeanNotification(notifType, onPatterns[i]);
        }

        // With the flag off, only the pattern-level notifications above are sent. The per-MBean
        // work below is skipped.
        if (! isJMX12RegistrationNotificationCompliant()) {
            return;
        }

        // Inside a unit test the delegate can still be null here if none was passed to the
        // constructor.
        final MBeanServerDelegate delegate = getDelegate();
        for (int i = 0; i < onPatterns.length; i++) {
            // Each matching name is notified twice: once from this MBean with its own sequence
            // number, and once through the MBeanServerDelegate with sequence number 0.
            final Set mbeans = queryNames(onPatterns[i], null);
            for (final Iterator it = mbeans.iterator(); it.hasNext(); ) {
                final ObjectName on = (ObjectName) it.next();

                // The catch sits inside the inner loop, so a failure for one name is logged and
                // the remaining names are still notified.
                try {
                   sendMBeanNotification(notifType, on);


                    final Notification notif =
                        new MBeanServerNotification(notifType,
                                                    delegateName,
                                                    0,
                                                    on);

                    // Seems ok, so let's send the notification:
                    delegate.sendNotification(notif);
                } catch (final Exception e) {
                    // Shouldn't happen, but at least log and continue
                    logger.log(Level.FINE, "Caught exception", e);
                }
            }
         }
    }

    /**
     * Send a MBeanServerNotification to all clients that are already
     * registered.
     */
    private void sendMBeanNotification(final String notifType,
                                       final ObjectName on) {
        // The notification takes the value of notifSeqNo before the increment below. The
        // first notification sent therefore carries 0, the next 1, and so on.
        final long seqNo;

        // The counter is only ever read and changed inside notifLock.
        synchronized(notifLock) {
            seqNo = notifSeqNo++;
        }

        final Notification notif =
            new MBeanServerNotification(notifType,
                                        getObjectName(),
                                        seqNo,
                                        on);

        sendNotification(notif);
    }


    //
    // MBeanServerInterceptor methods.
    //

    /**
     * This operation is equivalent to:
     * <p>If isRegistered(name) then
     *    <code>Class.forName(className, true, getClass().getClassLoader()).
     *        isInstance(this)</code>
     *    else throw <code>InstanceNotFoundException</code></p>
     */
    public boolean isInstanceOf(final ObjectName name,
                                final String className)
        throws InstanceNotFoundException {
        // An unregistered name throws rather than returning false, which matches the MBeanServer
        // contract.
        if (!isRegistered(name)) {
            throw new InstanceNotFoundException(name.toString());
        } else {
            Class clazz = null;
            // A class that cannot be loaded or initialized with this class's loader yields false
            // instead of an exception.
            try {
                clazz = Class.forName(className, true,
                                      getClass().getClassLoader());
            } catch (final Exception e) {
                return false;
            }

            // Every virtual MBean is tested against this interceptor object, so one answer applies
            // to every registered name.
            return clazz.isInstance(this);
        }
    }

    /**
     * We already know we have no broadcasters, so we simply throw an
     * <code>InstanceNotFoundException</code>.
     */
    public final void addNotificationListener(final ObjectName name,
                                              final NotificationListener
                                                  listener,
                                              final NotificationFilter
                                                  filter,
                                              final Object handback)
        throws InstanceNotFoundException {
        // This interceptor never accepts listeners on its virtual names, so both add forms always
        // throw.
        throw new InstanceNotFoundException("No broadcaster by that name");
    }

    /**
     * We already know we have no broadcasters, so we simply throw an
     * <code>InstanceNotFoundException</code>.
     */
    public final void addNotificationListener(final ObjectName name,
                                              final ObjectName listener,
                                              final NotificationFilter filter,
                                              final Object handback)
        throws InstanceNotFoundException {
        throw new InstanceNotFoundException("No broadcaster by that name");
    }

    /**
     * We already know we have no broadcasters, so we simply throw an
     * <code>InstanceNotFoundException</code>.
     */
    public void removeNotificationListener(final ObjectName name,
                                           final NotificationListener listener,
                                           final NotificationFilter filter,
                                           final Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {

        throw new InstanceNotFoundException("No broadcaster by that name");
    }

    /**
     * We already know we have no broadcasters, so we simply throw an
     * <code>InstanceNotFoundException</code>.
     */
    public void removeNotificationListener(final ObjectName name,
                                           final ObjectName listener,
                                           final NotificationFilter filter,
                                           final Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {

        throw new InstanceNotFoundException("No broadcaster by that name");
    }

    /**
     * We already know we have no broadcasters, so we simply throw an
     * <code>InstanceNotFoundException</code>.
     */
    public void removeNotificationListener(final ObjectName name,
                                           final NotificationListener listener)
        throws InstanceNotFoundException, ListenerNotFoundException {

        throw new InstanceNotFoundException("No broadcaster by that name");
    }

    /**
     * We already know we have no broadcasters, so we simply throw an
     * <code>InstanceNotFoundException</code>.
     */
    public void removeNotificationListener(final ObjectName name,
                                           final ObjectName listener)
        throws InstanceNotFoundException, ListenerNotFoundException {

        throw new InstanceNotFoundException("No broadcaster by that name");
    }

    /**
     * Return this class's ClassLoader.
     *
     * @exception InstanceNotFoundException The MBean specified was
     * not found.
     */
    public ClassLoader getClassLoader(final ObjectName name)
        throws InstanceNotFoundException {
        // Every registered virtual name maps to the loader of this interceptor's class.
        if (!isRegistered(name)) {
            throw new InstanceNotFoundException(name.toString());
        } else {
            return getClass().getClassLoader();
        }
    }

    /**
     * Return this class's ClassLoader.
     *
     * @exception InstanceNotFoundException The MBean specified was
     * not found.
     */
    public ClassLoader getClassLoaderFor(final ObjectName mbeanName)
        throws InstanceNotFoundException {
        if (!isRegistered(mbeanName)) {
            throw new InstanceNotFoundException(mbeanName.toString());
        } else {
            return getClass().getClassLoader();
        }
    }

    /**
     * Return the same class loader as {@link
     * #getClassLoaderFor(ObjectName)}.
     *
     * @exception InstanceNotFoundException The MBean specified was
     * not found.
     */
    public ClassLoader getMBeanClassLoader(final ObjectName name)
        throws InstanceNotFoundException {
        if (!isRegistered(name)) {
            throw new InstanceNotFoundException(name.toString());
        } else {
            return getClass().getClassLoader();
        }
    }

    /**
     * Return the number of names returned by an unrestricted queryNames.
     */
    public Integer getMBeanCount() {
        // A null pattern and a null query ask queryNames for every name, so this count follows
        // whatever queryNames returns.
        return new Integer(queryNames(null, null).size());
    }

    /**
     * Return an ObjectInstance for the given name with this class's name.
     */
    public ObjectInstance getObjectInstance(final ObjectName name)
        throws InstanceNotFoundException {
        // Null is rejected here before it can reach isRegistered, and the exception message is the
        // text "null".
        if (name == null) {
            throw new InstanceNotFoundException("null");
        } else if (!isRegistered(name)) {
            throw new InstanceNotFoundException(name.toString());
        }

        return new ObjectInstance(name, getClass().getName());
    }

    /**
     * Return an ObjectInstance, with this class's name, for each name
     * returned by queryNames.
     */
    public Set queryMBeans(final ObjectName name, final QueryExp query) {
        // Every ObjectInstance built here shares this interceptor's class name, because virtual
        // MBeans have no class of their own.
        final Set names = queryNames(name, query);
        // The set is presized to the number of names, one instance per name.
        final Set result = new HashSet(names.size());
        final java.lang.String className = this.getClass().getName();

        for (final Iterator i = names.iterator(); i.hasNext();) {
            final ObjectName n = (ObjectName)i.next();
            result.add(new ObjectInstance(n, className));
        }

        return result;
    }


    //
    // Notifications
    //

    /**
     * Returns the inherited NotificationInfo[] extended with an entry for
     * <code>MBeanServerNotification.REGISTRATION_NOTIFICATION</code> and
     * <code>MBeanServerNotification.UNREGISTRATION_NOTIFICATION</code>.
     */
    public synchronized MBeanNotificationInfo[] getNotificationInfo()
    {
        // The array is built on the first call and reused afterwards. The field is static, so the
        // cached array is shared by every instance, including instances of other subclasses.
        if (notifInfo != null) {
            return notifInfo;
        }

        final MBeanNotificationInfo[] info = super.getNotificationInfo();
        // The new array is one slot longer than the inherited one. For example, 2 inherited
        // entries give a length of 3, and the new entry goes at index 2.
        notifInfo = new MBeanNotificationInfo[info.length + 1];
        System.arraycopy(info, 0, notifInfo, 0, info.length);
        // A single entry covers both the registration and the unregistration types that
        // sendMBeanServerNotifications emits.
        notifInfo[info.length] =
            new MBeanNotificationInfo(
                new String[] {
                MBeanServerNotification.REGISTRATION_NOTIFICATION,
                    MBeanServerNotification.UNREGISTRATION_NOTIFICATION},
                       MBeanServerNotification.class.getName(),
                "MBeanServerNotifications with getMBeanName() returning an "
                + "ObjectName pattern for virtual mbeans managed by this "
                + "VirtualMBeanInterceptor");

        return notifInfo;
    }


    //
    // MBeanServer methods.
    //

    public void setAttribute(
        ObjectName name, Attribute attribute)
        throws
        InstanceNotFoundException,
        AttributeNotFoundException,
        InvalidAttributeValueException,
        MBeanException,
        ReflectionException {
        // A null attribute is reported as not found instead of being passed on to setAttributes.
        if (attribute == null) {
            throw new AttributeNotFoundException("null");
        }

        // The single attribute is routed through setAttributes, so subclasses only have to
        // implement the list form.
        final AttributeList attrList = new AttributeList(1);
        attrList.add(attribute);

        final AttributeList returnedList = setAttributes(name, attrList);

        // setAttributes leaves out attributes it could not set. An empty result therefore means
        // this attribute was not set.
        if (returnedList.isEmpty()) {
            throw new AttributeNotFoundException(attribute.toString()
                                                 + " (returned attribute list"
                                                 + " was empty)");
        } else if (returnedList.size() != 1) {
            throw new AttributeNotFoundException("Returned attribute expected"
                                                 + " to contain only one"
                                                 + " element, ("
                                                 + returnedList.size()
                                                 + " found)");
        } else {
            final Attribute a = (Attribute)returnedList.get(0);
            // The one returned entry must carry the requested name. Any other name counts as a
            // failure.
            if (a == null ||
                !a.getName().equals(attribute.getName())) {
                throw new AttributeNotFoundException(attribute.toString()
                                                     + " (not found in the"
                                                     + " returned attribute"
                                                     + " list)");
            }
        }
    }

    public Object getAttribute(ObjectName name, String attribute)
        throws
        MBeanException,
        AttributeNotFoundException,
        InstanceNotFoundException,
        ReflectionException {
        // As in setAttribute, the single-value call is routed through the list form getAttributes.
        if (attribute == null) {
            throw new AttributeNotFoundException("null");
        }

        final AttributeList attributeList =
            getAttributes(name, new String[] {attribute});

        if (attributeList == null) {
            throw new AttributeNotFoundException(attribute
                                                 + " (returned attribute list"
                                                 + " was empty)");
        } else if (attributeList.size() != 1) {
            throw new AttributeNotFoundException("Returned attribute expected"
                                                 + " to contain one element,"
                                                 + " (" + attributeList.size() +
                                                 " found)");
        } else {
            final Attribute a = (Attribute)attributeList.get(0);
            return a.getValue();
        }
    }

    public ObjectInstance createMBean(String className,
                                      ObjectName name,
                                      Object[] params,
                                      String[] signature)
        throws
        ReflectionException,
        InstanceAlreadyExistsException,
        MBeanRegistrationException,
        MBeanException,
        NotCompliantMBeanException {

        // Creating, registering and unregistering MBeans through this interceptor always fail,
        // with a null wrapped exception. The set of virtual names is fixed by the subclass.
        throw new MBeanRegistrationException(null, "Create MBean not allowed.");
    }

    public ObjectInstance createMBean(String className,
                                      ObjectName name,
                                      ObjectName loaderName,
                                      Object[] params,
                                      String[] signature)
        throws
        ReflectionException,
        InstanceAlreadyExistsException,
        MBeanRegistrationException,
        MBeanException,
        NotCompliantMBeanException,
        InstanceNotFoundException {

        throw new MBeanRegistrationException(null, "Create MBean not allowed.");
    }

    public ObjectInstance registerMBean(Object object,
                                        ObjectName name)
        throws
        InstanceAlreadyExistsException,
        MBeanRegistrationException,
        NotCompliantMBeanException {

        throw new MBeanRegistrationException(null,
                                             "Register MBean not allowed.");
    }

    public void unregisterMBean(ObjectName name)
        throws
        InstanceNotFoundException,
        MBeanRegistrationException {

        throw new MBeanRegistrationException(null,
                                             "Unregister MBean not allowed.");
    }

    /**
     * Return the domain supported by this interceptor.
     *
     * @return The default domain name.
     */
    public String getDefaultDomain() {
        // This interceptor serves exactly one domain, the one held by its dispatcher. Both domain
        // methods report that single domain.
        return dispatcher.getDomain();
    }

    /**
     * Return the domain supported by this interceptor.
     *
     * @return The list of domains.
     */
    public String[] getDomains() {
        return new String[] { dispatcher.getDomain() };
    }


    //
    // Legacy MBeanServer methods.
    // These methods should never be called and simply throw a
    // RuntimeException.
    //

    /**
     * This method should never be called.
     */
    public Object instantiate(String className)
        throws
        ReflectionException,
        MBeanException {
        // The remaining legacy MBeanServer methods always throw an unchecked exception instead of
        // a declared JMX exception.
        throw new RuntimeException("Should never be called");
    }

    /**
     * This method should never be called.
     */
    public ObjectInputStream deserialize(java.lang.String className,
                                         ObjectName loaderName,
                                         byte[] data)
        throws
        InstanceNotFoundException,
        OperationsException,
        ReflectionException {
        throw new RuntimeException("Should never be called");
    }

    /**
     * This method should never be called.
     */
    public ObjectInputStream deserialize(java.lang.String className,
                                         byte[] data)
        throws
        OperationsException,
        ReflectionException {
        throw new RuntimeException("Should never be called");
    }

    /**
     * This method should never be called.
     */
    public Object instantiate(String className,
                              ObjectName loaderName,
                              Object[] params,
                              String[] signature)
        throws
        ReflectionException,
        MBeanException,
        InstanceNotFoundException {
        throw new RuntimeException("Should never be called");
    }

    /**
     * This method should never be called.
     */
    public Object instantiate(String className,
                              Object[] params,
                              String[] signature)
        throws
        ReflectionException,
        MBeanException {
        throw new RuntimeException("Should never be called");
    }

    /**
     * This method should never be called.
     */
    public Object instantiate(String className,
                              ObjectName loaderName)
        throws
        ReflectionException,
        MBeanException,
        InstanceNotFoundException {
        throw new RuntimeException("Should never be called");
    }

    /**
     * This method should never be called.
     */
    public ObjectInputStream deserialize(ObjectName name, byte[] data)
        throws InstanceNotFoundException, OperationsException {
        throw new RuntimeException("Should never be called");
    }

    /**
     * This method should never be called.
     */
    public ClassLoaderRepository getClassLoaderRepository() {
        throw new RuntimeException("Should never be called");
    }

    /**
     * This method should never be called.
     */
    public ObjectInstance createMBean(String className,
                                      ObjectName name,
                                      ObjectName loaderName) {
        throw new RuntimeException("Should never be called");
    }

    /**
     * This method should never be called.
     */
    public ObjectInstance createMBean(String className,
                                      ObjectName name)
        throws
        ReflectionException,
        InstanceAlreadyExistsException,
        MBeanRegistrationException,
        MBeanException,
        NotCompliantMBeanException {
        throw new RuntimeException("Should never be called");
    }

    //
    // Instance attributes.
    //

    protected static Logger logger =
        Logger.getLogger("com.sun.cacao.agent");


    /**
     * Sequence numbers for notifications sent from this MBean. Notifications sent through the
     * delegate do not use it.
     */
    private int notifSeqNo = 0;

    /**
     * Guards the increment of notifSeqNo.
     */
    private Object notifLock = new Object();

    /**
     * If this flag is set to <code>true</code>, the JMX 1.2
     * MBeanServerNotifications will also be sent for each virtual MBean,
     * including through the MBeanServerDelegate object name
     * <code>JMImplementation:type=MBeanServerDelegate</code>.  This flag is
     * <code>true</code> by default and may be changed with the
     * {@link #setJMX12RegistrationNotificationCompliant(boolean)} method.
     */
    private boolean isJMX12RegistrationNotificationCompliant = true;


    /**
     * This can be null only when running in a unit test and no delegate was supplied.
     */
    private final MBeanServerDelegate delegate;

    private final DomainDispatcher dispatcher;

    /**
     * Assigned only in the constructor.
     */
    private ObjectName delegateName;


    private static MBeanNotificationInfo[] notifInfo;
}
