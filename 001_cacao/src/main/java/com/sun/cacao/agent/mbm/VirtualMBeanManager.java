package com.sun.cacao.agent.mbm;

import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.agent.DomainDispatcher;
import com.sun.cacao.agent.DomainDispatcherInterceptorSet;
import com.sun.cacao.agent.StandardNotificationEmitterMBean;
import com.sun.cacao.agent.VirtualMBean;
import com.sun.cacao.agent.VirtualMBeanSupport;
import com.sun.cacao.agent.caching.ReferenceCache;
import com.sun.cacao.agent.mbm.impl.ConfigHelp;
import com.sun.cacao.element.AdministrativeStateEnum;
import com.sun.jdmk.JdmkMBeanServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * A Management Connector MBeanManager backed by some Manageable Element
 * hierarchy.
 * This is a simple implementation with one cache for MBean references and
 * for the element management interface (MBeanInfo), which is
 * shared among instances.
 * Nevertheless here is a list of restrictions that derive from the technique
 * of virtualizing access to MBean instances via one central MBean
 * (this MBeanManager itself) that dynamically dispatches methods to all of
 * the MBeans that it virtualizes :
 * 
 *   - cannot track state transition notifications :
 *     the necessary parameters to subscribe an external level listener may 
 *     require to have the name of the MBean being listened for.
 *   - cannot track untyped notifications :
 *     how would this class itself notify itself, and with what type ?
 *   - cannot register in the MBeanServer MBeans that it virtualizes :
 *     to these MBeans getMBeanServer() would not return the real MBS in which
 *     those are registered.
 *   - cannot be used in a hierarchy of management connectors :
 *     VirtualMBeanManager can manage one or more LoadableInstancesManager
 *     that is registered where one or more other VirtualMBeanManager
 *     are themselves managed instances.
 *     The top level VirtualMBeanManager could not disambiguate the different
 *     MBeans with same keys.
 * 
 * Therefore there can be at most one VirtualMBeanManager per domain
 * and this MBeanManager cannot be managed as an instance of itself or of
 * another VirtualMBeanManager.
 * 
 * Moreover, according to the MBeanManager interface,
 * this MBeanManager does not implement full JMX support because
 * VirtualMBeans are not registered in the MBeanServer.
 * 
 * A particularity of this implementation is that methods invoked on the MBean
 * report state transition errors with an IllegalStateException.
 */
public class VirtualMBeanManager
extends VirtualMBeanSupport
implements MBeanManagerMBean {
    
    public static final String CACHE_INSTANCE = "com.sun.cacao.cache.instance";
    public static final String CACHE_SIZE = "com.sun.cacao.cache.size";

    /**
     * The optional logging.Logger set as instantiation init params.
     */
    public static final String LOGGER = "com.sun.cacao.logger";

    /**
     * Log records always carry this class name, even in subclasses, while the logger itself is
     * chosen from the runtime class's package.
     */
    private static final String LOG_CLASS = 
        VirtualMBeanManager.class.getName();
    
    /**
     * Trace logger.
     */
    private final Logger logger;

    /**
     * The contained InstanceManager that lists and loads instances.
     */
    private final MBeanInstanceManager instanceManager;
        
    /**
     * The MBeanServer used for bringing the MBean access into context.
     */
    private final MBeanServer mbs;
    
    /**
     * A cache where this MBeanManager stores information associated with
     * ObjectNames of MBeans.
     */
    private final ReferenceCache cache;
    
    /**
     * The classof the MBeans handled by the contained instance manager, used
     * during isInstanceOf.
     */
    private final Class mbeanClass;

    /** 
     * The number we wil attach to the next MBean registration/unregistration
     * we notify
     */
    private long notifSeqNumber = 0;

    /** 
     * Our fake listener that we will set on our InstanceManager
     */
    private final MBeanInstanceManagerListener instanceManagerListener =
        new MBeanInstanceManagerListener();

    /** 
     * The caches ObjectNamePattern array List that we return in method
     * getManagedObjectNamePatterns().
     */
    private ObjectName[] patterns = null;
    
    /**
     * Creates a VirtualMBeanManager for a given InstanceManager
     * and a given domain (this will be the domain that is dispatched to).
     * The MBeanServer is used internally to help create the MBeans instances.
     * @throws IllegalArgumentException if either mbs or instanceManager
     * is <code>null</code>
     */
    public VirtualMBeanManager(
            DomainDispatcher dispatcher,
            MBeanServer mbs,
            MBeanInstanceManager instanceManager,
            Map configuration) {
        // The MBeanServer must be a JdmkMBeanServer; any other implementation fails here with
        // ClassCastException. getNotificationInfo relies on the same cast.
        super(dispatcher, ((JdmkMBeanServer)mbs).getMBeanServerDelegate());
        String loggerName;
        // getPackage() may return null when the class loader defines no Package, so a fallback
        // name is used.
        try {
            // using getClass() instead of VirtualMBeanManager.class allows for
            // subclasses.
            loggerName = this.getClass().getPackage().getName();
        } catch (NullPointerException e) {
            loggerName = "";
        }

        logger = ConfigHelp.getLogger(configuration, loggerName);

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(
                LOG_CLASS,
                "<init>",
                new Object[] {dispatcher, mbs, instanceManager});
        }
        logger.logp(
            Level.FINEST,
            LOG_CLASS, "<init>", "dispatcher domain is \"{0}\"",
            dispatcher.getDomain());
            
        if (mbs == null) {
            throw new IllegalArgumentException("Missing MBean server: null.");
        }
        if (instanceManager == null) {
            throw new IllegalArgumentException(
                "Missing instance manager: null.");
        }
        this.mbs = mbs;
        this.instanceManager = instanceManager;
        this.cache = ConfigHelp.getCache(configuration, 20);

        // Creates the classof the MBeans as loaded by the InstanceManager.
        ClassLoader classLoader =
                instanceManager.getClassLoader(null);
        try {
            String className =
                    instanceManager.getMBeanInfo().getClassName();
            // Resolved once with the loader the instance manager gives for no specific name. All
            // instances are assumed to share this class, both in isInstanceOf and in the class
            // name reported by queryMBeans.
            mbeanClass = Class.forName(className, true, classLoader);
        } catch (Exception e) {
            logger.log(Level.FINE, "Cannot create Class object for MBean", e);
            IllegalArgumentException iae =
                    new IllegalArgumentException("Cannot create MBean class");
            iae.initCause(e);
            throw iae;
        }
        
        // Notifications of virtualized MBeans cannot be relayed per instance, so broadcaster
        // classes are refused outright. isInstanceOf answers false for that interface name to
        // match.
        if (NotificationBroadcaster.class.isAssignableFrom(mbeanClass)) {
            throw new IllegalArgumentException(
                    "Cannot virtualize MBeans that implement " +
                    "javax.management.NotificationBroadcaster : " + 
                    mbeanClass.getName());
        }
                
        logger.exiting(LOG_CLASS, "<init>");
    }

    /**
     * Same as the four-argument constructor, with a null configuration map.
     */
    public VirtualMBeanManager(
            DomainDispatcher dispatcher,
            MBeanServer mbs,
            MBeanInstanceManager instanceManager) {
        this(dispatcher, mbs, instanceManager, null);
    }
    
    /**
     * Returns the class loader of the MBean with the given name.
     * @param objectName The objectname of the MBean for which the class 
     * loader has to be found.
     * @return The class loader given by the instance manager for this MBean.
     */
    
    public ClassLoader getClassLoaderFor(ObjectName objectName)
        throws InstanceNotFoundException {
        logger.entering(LOG_CLASS, "getClassLoaderFor", objectName);
        // A null name makes isRegistered return false, so the caller gets an
        // InstanceNotFoundException with text "<null>" rather than an IllegalArgumentException.
        if (! this.isRegistered(objectName)) {
            InstanceNotFoundException infe = new InstanceNotFoundException(
                (objectName != null) ? objectName.toString() : "<null>");
            logger.throwing(LOG_CLASS, "getClassLoaderFor" , infe);
            throw infe;
        }
        return this.instanceManager.getClassLoader(objectName);
    }
    
    /**
     * Alias of getClassLoaderFor, with the same registration check.
     */
    public ClassLoader getClassLoader(ObjectName name)
        throws InstanceNotFoundException {
        return this.getClassLoaderFor(name);
    }
    
    /**
     * Alias of getClassLoaderFor, with the same registration check.
     */
    public ClassLoader getMBeanClassLoader(ObjectName name)
        throws InstanceNotFoundException {
        return this.getClassLoaderFor(name);
    }

    /** 
     * Return the ObjectInstance of the MBean that this 
     * VirtualMBeanManager virtualizes according to the specified ObjectName. 
     * This method checks first if the provided ObjectName corresponds to an 
     * MBean that this VirtualMBeanManager virtualizes. 
     * @param name the object name for which the ObjectInstance corresponding 
     * to an MBean virtualized by this MBeanManager will be returned. 
     * @return The ObjectInstance object for the MBean corresponding to the 
     * ObjectName. 
     * @exception InstanceNotFoundException Thrown whenever the MBean 
     * virtualized by this MBeanManager does not exist.
     */
    public ObjectInstance getObjectInstance(ObjectName name)
            throws InstanceNotFoundException {
        // A null name is reported as InstanceNotFoundException here, not as the
        // IllegalArgumentException that getMBeanReference would throw.
        if (name == null) {
            throw new InstanceNotFoundException("null");
        }
        
        // checks if this name corresponds to a registered MBean
        DynamicMBean mbeanRef = this.getMBeanReference(name);
        
        if (mbeanRef == null) {
            throw new InstanceNotFoundException(name.toString());
        }
        
        return new ObjectInstance(
                name, mbeanRef.getMBeanInfo().getClassName());
    }

    /**
     * Returns true or false according to whether or not the MBean identified
     * by the given object name is an instance of the given class. The className
     * passed in parameter is the fully qualified name of the Java
     * class or interface.
     * @param name The ObjectName of the MBean to be checked.
     * @param className The name of the class.
     * @return True if the MBean is an instance of the named class, false
     * otherwise.
     * @exception InstanceNotFoundException The MBean specified is not
     * registered in the MBeanServer.
     */
    @Override
    public boolean isInstanceOf(ObjectName name, String className)
        throws InstanceNotFoundException {
        // throws InstanceNotFoundException if the object is not registered
        this.getMBeanReference(name);
        
        // Answered by name before any class loading, so the result stays false even when the class
        // cannot be loaded.
        if ("javax.management.NotificationBroadcaster".equals(className)) {
            return false;
        }
        
        Class classClass = null;
        // Any failure to resolve the name with the instance's class loader yields false instead of
        // an exception. This includes a null className.
        try {
            classClass =
                Class.forName(className, true,
                        this.instanceManager.getClassLoader(name));
        } catch (Exception e) {
            return false;
        }
            
        // Every virtualized MBean is checked against the single class resolved in the constructor.
        // Beyond the existence check, the instance only affects which loader resolves className.
        return classClass.isAssignableFrom(mbeanClass);
    }
    
    /** 
     * Return a set of ObjectInstance objects for MBeans virtualized by this
     * MBeanManager and mathching the given object name pattern and query 
     * expression.
     * @param name The object name pattern identifying the MBeans to be retrieved. 
     * @param query The query expression to be applied for selecting MBeans.
     * If null no query expression will be applied for filtering MBeans.
     * @return a set containing the ObjectInstance objects corresponding to the 
     * retrieved MBeans. If no MBean satisfies the query an empty set is returned. 
     */
    public Set queryMBeans(ObjectName name, QueryExp query) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(LOG_CLASS, "queryMBeans", new Object[] {name, query});
        }
        
        Set names = queryNames(name, query);
        Set result = new HashSet(names.size());
        
        // All returned instances share one class name, read from the instance manager on each call
        // rather than from the MBeanInfo cache.
        MBeanInfo mbeanInfo = this.instanceManager.getMBeanInfo();
        String className = mbeanInfo.getClassName();
        
        for(Iterator i = names.iterator(); i.hasNext();) {
            ObjectName n = (ObjectName) i.next();
            result.add(new ObjectInstance(n, className));
        }
        return result;
    }

    public Set queryNames(ObjectName pattern, QueryExp query) {
        // Throws IllegalStateException while locked. queryMBeans, refresh and getBulkAttributes
        // all inherit this through their calls to queryNames.
        this.checkIsUnlocked();
        return this.instanceManager.queryNames(pattern, query);
    }

    /**
     * Checks whether an MBean, identified by its object name, is
     * virtualized by this MBeanManager. The method returns true if the MBean
     * can be found. Otherwise, it returns false.
     * @param objectName The object name of the MBean to be checked.
     * @return True if the MBean is found, false otherwise.
     */
    public boolean isRegistered(ObjectName objectName) {
        logger.entering(LOG_CLASS, "isRegistered", objectName);
        try {
            // Every exception counts as "not registered", including IllegalArgumentException for a
            // null name and activation failures. As a side effect, a true answer leaves the
            // instance activated and cached.
            if (this.getMBeanReference(objectName) == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Gets the MBeanInfo of the MBean(s) managed by this MBeanManager.
     * @param objectName The ObjectName of the MBean whose metadata should be
     * retrieved.
     * @return The metadata of the MBean(s) managed by this MBeanManager.
     */
    public MBeanInfo getMBeanInfo(ObjectName objectName) throws
        InstanceNotFoundException, 
        IntrospectionException,
        ReflectionException {
        logger.entering(LOG_CLASS, "getMBeanInfo", objectName);
        
        // here we only check that the caller knows the right ObjectName of a
        // registered MBean
        // we don't return the MBeanInfo of this VirtualMBeanManager MBean
        // but rather the MBeanInfo of the instances that it contains.
        
        if (! this.isRegistered(objectName)) {
            // A null name prints as "null" in the message.
            throw new InstanceNotFoundException(
                    objectName + " does not correspond to a registered MBean");
        }

        // The same shared MBeanInfo is returned for every registered name.
        MBeanInfo mbeanInfo = this.getMBeanInfo();
        
        logger.exiting(LOG_CLASS, "getMBeanInfo", mbeanInfo);
        return mbeanInfo;
    }
    
    /**
     * Gets the Object Name Patterns which identifies the MBeans under the
     * scope of this MBeanManager.
     * @return An Object Name Pattern.
     */
    public ObjectName[] getManagedObjectNamePatterns() {
        logger.exiting(LOG_CLASS, "getManagedObjectNamePatterns", patterns);
        // Built on the first call and then returned as the same array. The pattern is read from
        // the instance manager only at that time.
        if (patterns == null) {
            patterns = new ObjectName[] {this.getObjectNamePattern()};
        }
        return patterns;
    }

    public Object getAttribute(ObjectName name, String attribute)
        throws
            MBeanException,
            javax.management.AttributeNotFoundException,
            InstanceNotFoundException,
            ReflectionException {
        return this.getMBeanReference(name).getAttribute(attribute);
    }

    public AttributeList getAttributes(
        ObjectName objectName,
        String[] attributes) throws InstanceNotFoundException {
        if (logger.isLoggable(Level.FINER)) {
            // Names are joined with commas for the trace, e.g. {"a","b"} gives "a,b".
            String attrs = new String();
            for (int i = 0; i < attributes.length; i++) {
                attrs = attrs + attributes[i];
                if (i < attributes.length - 1) {
                    attrs = attrs + ",";
                }
            }
            logger.entering(
                LOG_CLASS,
                "getAttributes",
                new Object[] {objectName, attrs});
        }
        DynamicMBean reference = this.getMBeanReference(objectName);
        AttributeList result;
        // Bulk get and bulk set on one MBean through this manager lock on the cached reference, so
        // they do not interleave. This holds only while getMBeanReference keeps returning the same
        // cached object for that name.
        synchronized(reference) {
            result = reference.getAttributes(attributes);
        }
        if (logger.isLoggable(Level.FINER)) {
            String res = new String();
            for (Iterator i = result.iterator(); i.hasNext(); ) {
                Attribute attr = (Attribute) i.next();
                // Results are joined with semicolons, e.g. "a=1;b=2".
                res = res + attr.getName() + "=" + attr.getValue();
                if (i.hasNext()) {
                    res = res + ";" ;
                }
            }
            logger.exiting(LOG_CLASS, "getAttributes", res);
        }
        return result;
    }

    public void setAttribute(ObjectName name, Attribute attribute) 
            throws 
                javax.management.InstanceNotFoundException,
                javax.management.AttributeNotFoundException, 
                javax.management.InvalidAttributeValueException, 
                MBeanException, 
                ReflectionException {
        this.getMBeanReference(name).setAttribute(attribute);
    }
    
    /**
     * Sets the values of several attributes of a named MBean.
     * The MBean is identified by its object name.
     * @param objectName The object name of the MBean within which the attributes are to be set.
     * @param attributes A list of attributes : The identification of the attributes to be set
     * and  the values they are to be set to.
     * @return The list of attributes that were set, with their new values.
     * @exception InstanceNotFoundException The object name in parameter does not correspond to
     * an MBean registered in the MBeanServer.
     */
    public AttributeList setAttributes(
            ObjectName objectName, 
            AttributeList attributes)
        throws InstanceNotFoundException {
        // The incoming list is traced with comma separators and the result with semicolons.
        if (logger.isLoggable(Level.FINER)) {
            String attrs = new String();
            for(Iterator i = attributes.iterator(); i.hasNext();) {
                Attribute attr = (Attribute) i.next();
                attrs = attrs + attr.getName() + "=" + attr.getValue();
                if (i.hasNext()) {
                    attrs = attrs + "," ;
                }
            }
            logger.entering(LOG_CLASS, "setAttributes", new Object[] {objectName, attrs});
        }
        DynamicMBean reference = this.getMBeanReference(objectName);
        AttributeList result;
        synchronized(reference) {
            result = reference.setAttributes(attributes);
        }
        if (logger.isLoggable(Level.FINER)) {
            String res = new String();
            for(Iterator i = result.iterator(); i.hasNext();) {
                Attribute attr = (Attribute) i.next();
                res = res + attr.getName() + "=" + attr.getValue();
                if (i.hasNext()) {
                    res = res + ";" ;
                }
            }
            logger.exiting(LOG_CLASS, "setAttributes", res);
        }
        return result;
    }

    /**
     * Invokes an operation of a named MBean registered with this MBeanManager.
     * The MBean is identified by its Object Name.
     * @param objectName The Object Name of the MBean upon which the operations
     * are to be invoked.
     * @param operationName The name of the operation to be invoked.
     * @param params An array containing the arguments to be set when the
     * operation is invoked.
     * @param signature An array containing the types of the parameters to be
     * set when the operation is invoked.
     * @return The result of the invocation.
     * @exception InstanceNotFoundException The object name in parameter does
     * not correspond to an MBean registered in the MBeanServer.
     * @exception MBeanException The operation throws an exception or causes
     * an error in the underlying MBean.
     * @exception ReflectionException Wraps an exception thrown while trying to
     * invoke the MBeanServer.
     */
    public Object invoke(
        ObjectName objectName,
        String operationName,
        Object[] params,
        String[] signature)
        throws InstanceNotFoundException, MBeanException, ReflectionException {
        if (logger.isLoggable(Level.FINER)) {
            String parameters = "params=";
            for (int i = 0; params != null && i < params.length; i++) {
                parameters = parameters + String.valueOf(params[i]);
                if (i < params.length - 1) {
                    parameters = parameters + ",";
                }
            }
            String sig = "signature=";
            for (int i = 0; signature != null && i < signature.length; i++) {
                sig = sig + signature[i];
                if (i < signature.length - 1) {
                    sig = sig + ",";
                }
            }
            logger.entering(LOG_CLASS, "invoke", 
                            new Object[] {objectName, operationName, 
                                          parameters, sig});
        }
        Object result =
            this.getMBeanReference(objectName).invoke(
                operationName,
                params,
                signature);
        logger.exiting(LOG_CLASS, "invoke", result);
        return result;
    }

    /*
     * MBeanManager interface implementation
     */

    public ObjectName getObjectNamePattern() {
        return this.instanceManager.getObjectNamePattern();
    }

    /**
     * Each change produces two notifications. The first goes through the MBeanServer delegate,
     * with the delegate's name as source and sequence number 0. The second is sent by this manager
     * with its own increasing sequence number. Any exception is logged at FINE and swallowed, so a
     * failed notification never undoes the create or delete that triggered it.
     */
    protected void sendMBeanRegistrationChangeNotif(
        ObjectName on,
        String notifType) {
            
        try {
            Notification notif;

            // Send notification to MBean Server Delegate.
            notif =
                new MBeanServerNotification(
                    notifType,
                    this.getDelegateObjectName(),
                    0,
                    on);
            this.getDelegate().sendNotification(notif);

            // Send notification to this MBeanManager.
            notif =
                new MBeanServerNotification(
                    notifType,
                    this.getObjectName(),
                    this.getNextSeqNumber(),
                    on);
            this.sendNotification(notif);
        } catch (Exception e) {
            logger.log(Level.FINE, "Unexpected exception", e);
        }
    }

    /**
     * Synchronized so concurrent notifications get distinct numbers. The post-increment hands out
     * 0 first, then 1, 2, and so on.
     */
    private synchronized long getNextSeqNumber() {
        return this.notifSeqNumber++;
    }

    /**
     * Only allow instance access if this VirtualMBeanManager is not
     * administratively locked.
     * @throws IllegalStateException if this VirtualMBeanManager is locked.
     */
    private void checkIsUnlocked() {
        if (this.getAdministrativeState().equals(AdministrativeStateEnum.LOCKED)) {
            throw new IllegalStateException(
                    "Operation not supported when MBeanManager is locked.");
        }
    }
    
    /**
     * Creates an MBean instance of this connector's contained instance type
     * with an explicit
     * ObjectName.
     * @param name is the ObjectName of the newly created instance.
     * @param parameterTypes are the types of parameters of a constructor to
     * be used for instantiating the MBean instance described in
     * name.
     * @param parameterValues are the values of the parameters to be
     * passed as parameters of a constructor to be used for instantiating
     * the MBean instance described in name.
     * @throws InstanceAlreadyExistsException is thrown if an MBean with the
     * given name already exists.
     * @throws MBeanRegistrationException may wrap an exception thrown by the
     * initialization procedure of the MBean.
     */
    public void createMBean(
            ObjectName name,
            Class[] parameterTypes,
            Object[] parameterValues)
            throws
                InstanceAlreadyExistsException,
                MBeanRegistrationException {
        this.checkIsUnlocked();
        // A name outside the pattern is rejected with IllegalArgumentException rather than any JMX
        // exception.
        if (!this.getObjectNamePattern().apply(name)) {
            throw new IllegalArgumentException(
                    "Not manager of MBean : " + name);
        }
        
        // The runtime class of each non-null value must equal its declared type exactly. A
        // subclass instance, or a boxed value such as an Integer for int.class, is rejected. A
        // null value passes for any type. Both arrays null is accepted; exactly one null is
        // rejected.
        if (parameterTypes != null) {
            if ((parameterValues == null) ||
                    (parameterTypes.length != parameterValues.length)) {
                throw new IllegalArgumentException(
                        "mismatching parameter type array and value array");
            }
            for (int i = 0; i < parameterTypes.length; i++) {
                if ((parameterValues[i] != null) &&
                        (! parameterValues[i].getClass().equals(
                        parameterTypes[i]))) {
                    throw new IllegalArgumentException(
                        "mismatching parameter type array and value array");
                }
            }
        } else {
            if (parameterValues != null) {
                throw new IllegalArgumentException(
                    "mismatching parameter type array and value array");
            }
        }
        
        // new instance is created and registered
        DynamicMBean mbean =
                this.instanceManager.createMBean(name, parameterTypes,
                parameterValues);
        // new instance is activated and cached
        try {
            // The instance manager already holds the new instance at this point. If activation
            // fails, the caller gets MBeanRegistrationException, the instance is not cached and no
            // registration notification is sent.
            this.activateAndCacheMBean(mbean, name);
        } catch (InstanceNotFoundException e) {
            // should not happen since we just created it.
            throw new MBeanRegistrationException(e, "Cannot activate MBean");
        }
                
        sendMBeanRegistrationChangeNotif(name, MBeanServerNotification.REGISTRATION_NOTIFICATION);
    }

    /**
     * Deletes the specified MBean from this connector's MBean's instance
     * manager.
     * @throws InstanceNotFoundException if the objectName does not
     * target a registered MBean managed by this connector.
     * @throws MBeanRegistrationException would notably be thrown if the
     * target MBean throws MBeanRegistration#preUnregister() or other error.
     */
    public void deleteMBean(ObjectName name) 
            throws 
                InstanceNotFoundException,
                MBeanRegistrationException {
        this.checkIsUnlocked();
        // if name is not in cache, instanceManager.deleteMBean() will throw 
        // InstanceNotFoundException if not found. Otherwise we can simply
        // remove it from the cache
        if (!this.getObjectNamePattern().apply(name)) {
            throw new IllegalArgumentException(
                    "Not manager of MBean : " + name);
        }
        // if not found, exception will be thrown
        this.cache.removeMBeanReference(name);
        this.instanceManager.deleteMBean(name);
        sendMBeanRegistrationChangeNotif(name, MBeanServerNotification.UNREGISTRATION_NOTIFICATION);
    }

    public void refresh(
            ObjectName objectNamePattern, 
            boolean attributesOnly) {
        this.checkIsUnlocked();
        // The cache is never flushed here, and a request for attributes only returns without
        // effect. Otherwise a registration notification is sent for every matching name, including
        // names listeners already know about.
        this.logger.finer("refresh cannot flush cache");
        // attributes alone cannot be refreshed
        if (attributesOnly) {
            return;
        }
        // discovers all MBeans matching the pattern
        Set names = this.queryNames(objectNamePattern, null);

        // notify MBeanServer listeners that new MBeans are present
        for (Iterator i = names.iterator(); i.hasNext();) {
            ObjectName name = (ObjectName) i.next();
            sendMBeanRegistrationChangeNotif(name, MBeanServerNotification.REGISTRATION_NOTIFICATION);
        }
    }

    /**
     * Gets the requested attributes from the MBeans matched by query and
     * contained in this MBeanManager.
     * For each matching MBean, gets the requested attributes.
     * @param attributeNames cannot be null.
     * @throws IllegalStateException if this MBeanManager is locked.
     */
    public Map getBulkAttributes(
            String[] attributeNames, 
            ObjectName pattern, 
            QueryExp query) {

        this.checkIsUnlocked();
        Set names = this.queryNames(pattern, query);
        Map bulkMap = new HashMap(names.size());

        // Loop on the MBean matching the query
        for (Iterator i = names.iterator(); i.hasNext();) {
            ObjectName name = (ObjectName) i.next();
            try {
                DynamicMBean mbean = this.getMBeanReference(name);
                AttributeList attributeList =
                        mbean.getAttributes(attributeNames);
                bulkMap.put(name, attributeList);
            } catch (InstanceNotFoundException e) {
                // The MBean with this name must have just been removed.
                // We ignore that MBean and go further.
                this.logger.logp(
                        Level.FINEST,
                        LOG_CLASS,
                        "getBulkAttributes",
                        "MBean {0} could not be found, it must have " +
                        "just been removed.",
                        name);
            }
        }

        return bulkMap;
    }

    // 1. register this as an interceptor 
    // 2. register this MBeanManager
    // 3. send a registration notification for the contained MBeans
    protected void start() throws RuntimeException {
        logger.entering(LOG_CLASS, "start");
        try {
            // register this as an interceptor if not already done
            DomainDispatcherInterceptorSet dispatcher =
                (DomainDispatcherInterceptorSet)this.getDomainDispatcher();
            // Steps run in this order: interceptor added, object name chosen, this MBean
            // registered, instances unlocked. Any failure among them is logged at WARNING and
            // rethrown as RuntimeException. The registration notifications and the listener on the
            // instance manager follow only after all of them succeed.
            dispatcher.addInterceptor(this);
            // set a default object name if not set explicitly by the creator
            if (this.getObjectName() == null) {
                    // calculate our default dispatcher negociated ObjectName and
                    // register it in the MBeanServer
                ObjectName pattern = this.getObjectNamePattern();
                // The default name is built from the domain of the instance manager's pattern and
                // the type name derived from that pattern.
                ObjectNameFactory onf =
                        new ObjectNameFactory(pattern.getDomain());
                String typeName = onf.getTypeName(pattern);
                this.setObjectName(onf.getObjectName(
                        MBeanManagerMBean.class,
                        typeName));
            }
            this.mbs.registerMBean(
                new StandardNotificationEmitterMBean(
                        this, 
                        MBeanManagerMBean.class) {
                },
                this.getObjectName());
            // unlocks the instances
            this.instanceManager.unlock();
        } catch (Exception e) {
            logException("start", null, e);
            throw new RuntimeException(e);
        }

        // Notify everyone of the MBeans we contain.
        sendMBeanServerNotifications(MBeanServerNotification.REGISTRATION_NOTIFICATION);

        // Add us as a listener of the InstanceManager.
        this.instanceManager.addNotificationListener(
                this.instanceManagerListener, 
                null, 
                null);

        logger.exiting(LOG_CLASS, "start");
    }

    // read start()
    protected void stop() throws RuntimeException {
        logger.entering(LOG_CLASS, "stop");
        try {

            // unregister this as an interceptor if not already done
            DomainDispatcherInterceptorSet dispatcher =
                    (DomainDispatcherInterceptorSet) this.getDomainDispatcher();
            dispatcher.removeInterceptor(this);

            // Notify the unregistration of the virtualized MBeans and
            // unregister this MBeanManager.
            ObjectName mbmName = this.getObjectName();
            // The unregistration notifications and the unregister call are skipped when this MBean
            // is not registered, for example after a start that failed before registering.
            if (this.mbs.isRegistered(mbmName)) {
                sendMBeanServerNotifications(MBeanServerNotification.UNREGISTRATION_NOTIFICATION);
                this.mbs.unregisterMBean(mbmName);
            }

            // locks the instances
            this.instanceManager.lock();

            // Remove listener on InstanceManager.
            this.instanceManager.removeNotificationListener(
                    this.instanceManagerListener);
        } catch (Exception e) {
            logException("stop", null, e);
            throw new RuntimeException(e);
        }
        logger.exiting(LOG_CLASS, "stop");
    }

    /**
     * Returns the instance of InstanceManager used by this VirtualMBeanManager.
     * @return the instance.
     */
    public MBeanInstanceManager getInstanceManager() {
        return this.instanceManager;
    }

    /**
     * @throws InstanceNotFoundException is no MBean could be found or created
     * that corresponds to the ObjectName.
     */
    protected DynamicMBean getMBeanReference(ObjectName objectName)
        throws InstanceNotFoundException {
        logger.entering(LOG_CLASS, "getMBeanReference", objectName);
        if (objectName == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException("objectName can not be <null>");
            logger.throwing(LOG_CLASS, "getMBeanReference", iae);
            throw iae;
        }
        // A cache hit returns the stored reference. On a miss the name must match this manager's
        // pattern and be listed by the instance manager; the instance is then fetched, activated
        // and cached. Any successful lookup of an uncached name therefore activates that instance,
        // including lookups made by isRegistered, getMBeanInfo(ObjectName) and isInstanceOf.
        DynamicMBean mbean = this.cache.getMBeanReference(objectName);
        if (mbean != null) {
            logger.log(
                Level.FINEST,
                "found MBean reference {0} in cache",
                objectName);
        } else {
            // not in cache it is some nonregistered MBean of our type
            if (!this.getObjectNamePattern().apply(objectName)
                || this.instanceManager.queryNames(objectName, null).isEmpty()) {
                throw new InstanceNotFoundException(objectName.toString());
            }
            mbean = this.instanceManager.getMBean(objectName);
            
            // Put the MBean reference in the cache.
            this.activateAndCacheMBean(mbean, objectName);
        }
        logger.exiting(LOG_CLASS, "getMBeanReference", mbean);
        return mbean;
    }
    
    /**
     * Calls VirtualMBean's activation method and caches the MBean reference.
     */
    private DynamicMBean activateAndCacheMBean(
            DynamicMBean mbean, 
            ObjectName objectName)
            throws InstanceNotFoundException {
        try {
            // activates new instance (always an instanceof VirtualMBean)
            ((VirtualMBean)mbean).virtualMBeanActivate(objectName, this);
        } catch (Exception e) {
            InstanceNotFoundException infe =
                new InstanceNotFoundException(objectName.toString());
            infe.initCause(e);
            throw infe;
        }
        this.cache.storeMBeanReference(objectName, mbean);
        return mbean;
    }

    private void logException(
        String method,
        String message,
        Throwable ex) {
        String msg = message;
        if (msg == null) {
            // When no message is given, the text names the exception class. The full exception is
            // logged at WARNING in either case.
            msg = new String("caught exception " + ex.getClass().getName());
        }
        this.logger.logp(Level.WARNING, LOG_CLASS, method, msg, ex);
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        // the Notifications declared by the superclass
        Set notifInfo =
            new HashSet(Arrays.asList(super.getNotificationInfo()));
        // the Notifications from the MBeanServerDelegate
        MBeanServerDelegate delegate =
            ((JdmkMBeanServer) this.mbs).getMBeanServerDelegate();
        notifInfo.addAll(Arrays.asList(delegate.getNotificationInfo()));

        // the Notifications from the instance manager
        notifInfo.addAll(Arrays.asList(this.instanceManager.getNotificationInfo()));

        return (MBeanNotificationInfo[]) (MBeanNotificationInfo[]) notifInfo.toArray(new MBeanNotificationInfo[0]);
    }

    public MBeanInfo getMBeanInfo() {
        // One MBeanInfo is kept for all instances. On a cache miss it is read from the instance
        // manager and stored.
        MBeanInfo mbeanInfo = this.cache.getMBeanInfo();
        if (mbeanInfo != null) {
            this.logger.finest("found MBeanInfo in cache");
        } else {
            mbeanInfo = this.instanceManager.getMBeanInfo();
            this.cache.storeMBeanInfo(mbeanInfo);
        }

        return mbeanInfo;
    }
    
    /**
     * There is only one instance of this inner class, set as listener on the
     * instance manager; it forwards to the listeners of this
     * VirtualMBeanManager the notifications whose source is not the
     * instance manager.
     */
    private class MBeanInstanceManagerListener
    implements NotificationListener {
        public void handleNotification(
                Notification notification,
                Object handback) {
            // The comparison is by object identity. Notifications whose source is the instance
            // manager object are dropped, and all others are re-sent to this manager's listeners
            // unchanged. A notification whose source is the instance manager's ObjectName rather
            // than the object itself is forwarded.
            if (notification.getSource() != instanceManager) {
                VirtualMBeanManager.this.sendNotification(notification);
            }
        }
    }
}
