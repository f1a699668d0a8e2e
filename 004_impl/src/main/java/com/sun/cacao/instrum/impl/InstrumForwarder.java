/*
 * Sits in front of a JMX MBean server and passes each MBeanServer call on to the wrapped server
 * unchanged. It times each call in nanoseconds and counts it in a shared statistics object as a
 * success, a failed operation or an authentication failure, then returns the result or rethrows
 * the exception. The same object listens to connector connection notifications and keeps the
 * open-connection and failed-connection counts in that statistics object. Logging depends on the
 * level: at FINEST each call first resolves the caller's connection id from the current Subject
 * and logs it, at FINE the call and its arguments are logged, and at SEVERE exceptions are logged
 * with the connection id. setMBeanServer must be called before any forwarded call, because every
 * call reaches the target through getMBeanServer().
 */
package com.sun.cacao.instrum.impl;

import com.sun.cacao.agent.auth.ConnectionIdentifier;
import com.sun.cacao.common.instrum.impl.InstrumConfiguration;
import com.sun.cacao.common.instrum.impl.InstrumForwarderStats;
import com.sun.cacao.common.instrum.impl.InstrumTimes;

import java.io.ObjectInputStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

/**
 * Implements both the forwarder and the listener interface, so a single instance both wraps the
 * server and receives connection events, and both paths feed the same statistics object.
 */
public class InstrumForwarder implements MBeanServerForwarder,
    NotificationListener {
    // The MBean server to which requests are forwarded.
    private MBeanServer mbeanServer = null;

    // Class providing statistics collection
    private InstrumForwarderStats fwdStats = null;
    /**
     * Turns a connection id into a host and a port for log messages. It stays null with the
     * one-argument constructor, and then raw ids are logged in place of host and port.
     */
    private InstrumConnectionIDParser myParser = null;
    /**
     * Chooses both the suffix of the logger name and the parser. It is null with the one-argument
     * constructor.
     */
    private String typeOfForwarder = null;

    // Our logger
    private Logger logger = null;

    /**
     * Builds a forwarder with no type, so no parser is set and connection ids appear in logs as
     * they are. The statistics object is held by reference and updated by every forwarded call and
     * every connection notification, so it must not be null.
     */
    public InstrumForwarder(InstrumForwarderStats stats) {
        this.fwdStats = stats;
        this.logger =
            Logger.getLogger(InstrumConfiguration.getInstrumLoggerName(
                "connector"));
        // A null level makes this logger inherit its effective level from its nearest ancestor
        // that has one. That ancestor's level then decides which of the FINEST, FINER, FINE and
        // SEVERE branches below run.
        this.logger.setLevel(null);
    }

    /**
     * Builds a forwarder for one connector type. The type is added to the logger name, so each
     * type's logging can be tuned on its own logger, and the factory returns the parser that
     * splits that type's connection ids into host and port.
     */
    public InstrumForwarder(InstrumForwarderStats stats, String forwarderType) {
        this.typeOfForwarder = forwarderType;
        this.fwdStats = stats;
        this.logger =
            Logger.getLogger(InstrumConfiguration.getInstrumLoggerName(
                "connector",
                this.typeOfForwarder));
        this.logger.setLevel(null);
        // Get correct parser
        this.myParser =
            InstrumConnectionIDParserFactory.getParser(this.typeOfForwarder);
    }

    /**
     * Keeps the connection statistics in step with connector events. The cast means only
     * JMXConnectionNotification instances may reach this method; any other notification throws
     * ClassCastException before any counting. An opened event adds the id, a closed event removes
     * it and a failed event raises the failure counter by one. Other types, such as lost
     * notifications, change nothing, and the handback is ignored.
     */
    public void handleNotification(Notification notification, Object handback) {
        JMXConnectionNotification _notif = (JMXConnectionNotification)notification;
        String cid = _notif.getConnectionId();
        String ctype = _notif.getType();
        String host = null;
        String port = null;
        // Host and port are only worked out when FINE is enabled, because only the log messages
        // use them. When FINE is off they stay null, and the SEVERE record for a failed connection
        // then shows them as null.
        if (this.logger.isLoggable(Level.FINE)) {
            if (this.myParser != null) {
                // The parser decides how the id is split, so the same id can give different host
                // and port values for different forwarder types.
                InstrumConnectionClientDesc clnt = this.myParser.parse(cid);
                host = clnt.getHost();
                port = clnt.getPort();
            } else {
                // Without a parser the whole connection id takes the place of the host and the
                // port is empty, so the message reads as the id followed by a bare colon.
                host = cid;
                port = "";
            }
        }
        // The three tests are separate ifs, not an else-if chain. A type string can equal at most
        // one of the three constants, so each notification runs one branch or none.
        if (ctype.compareTo(JMXConnectionNotification.OPENED) == 0) {
            // The id passed here is the key the statistics object tracks. The closed branch passes
            // the same id to connectionRemove, so an open and a close for one connection refer to
            // the same entry.
            this.fwdStats.connectionAdd(cid);
            if (this.logger.isLoggable(Level.FINE)) {
                this.logger.log(Level.FINE,
                    "Connection opened from host <{0}:{1}>", new Object[] {
                        host, port
                    });
            }
        }
        if (ctype.compareTo(JMXConnectionNotification.CLOSED) == 0) {
            // A close for an id that was never added still reaches connectionRemove; what happens
            // then is up to the statistics object.
            this.fwdStats.connectionRemove(cid);
            if (this.logger.isLoggable(Level.FINE)) {
                this.logger.log(Level.FINE,
                    "Connection closed from host <{0}:{1}>", new Object[] {
                        host, port
                    });
            }
        }
        if (ctype.compareTo(JMXConnectionNotification.FAILED) == 0) {
            // A failure only raises a counter by one; no id is added or removed, so a failed
            // attempt leaves the set of open connections as it was.
            this.fwdStats.incrFailedConnections(1);
            if (this.logger.isLoggable(Level.SEVERE)) {
                this.logger.log(Level.SEVERE,
                    "Connection failed from host <{0}:{1}>", new Object[] {
                        host, port
                    });
            }
        }
    }

    /**
     * Every forwarded method reads the target through this getter on each call, so a server
     * swapped in with setMBeanServer is used from the next call on.
     */
    public MBeanServer getMBeanServer() {
        return mbeanServer;
    }

    /**
     * Must be called with the server to wrap before any forwarded call. Until then
     * getMBeanServer() returns null, and every forwarded method throws NullPointerException, which
     * none of the catch blocks handles.
     */
    public void setMBeanServer(MBeanServer mbs) {
        mbeanServer = mbs;
    }

    /**
     * Logs a checked exception from a forwarded call at SEVERE as two records: the connection
     * first, then the method name with the exception text. A null cnx means the lookup at method
     * entry was skipped because FINEST was off, so the id is resolved here. The lookup still sees
     * the caller's context because this runs on the same thread, from inside the catch block.
     */
    protected void logMethodException(String cnx, Throwable e,
        String methodName) {
        if (this.logger.isLoggable(Level.SEVERE)) {
            if (cnx == null) {
                cnx = this.getConnectionIdFromSubject();
            }
            this.logger.log(Level.SEVERE, "From connection : {0}", cnx);
            this.logger.log(Level.SEVERE,
                "Exception raised while performing <{0}>: {1}", new Object[] {
                    methodName, e.toString()
                });
        }
    }

    /**
     * Follows the same two-record SEVERE pattern for a SecurityException, including the late
     * connection lookup. The second record names only the method, not the exception or its
     * message.
     */
    protected void logSecurityException(String cnx, String methodName) {
        if (this.logger.isLoggable(Level.SEVERE)) {
            if (cnx == null) {
                cnx = this.getConnectionIdFromSubject();
            }
            this.logger.log(Level.SEVERE, "From connection : {0}", cnx);
            this.logger.log(Level.SEVERE,
                "Security Exception raised while performing <{0}>",
                methodName);
        }
    }

    /**
     * Finds the id of the remote connection that made the current call. It reads the Subject bound
     * to the current AccessControlContext and scans that Subject's public credentials for a
     * ConnectionIdentifier, whose name it returns. A call with no Subject counts as local and
     * returns the marker <Local>, which logMethodEntrance recognises. A null result means the
     * caller is unknown.
     */
    private String getConnectionIdFromSubject() {
        AccessControlContext acc = null;
        Subject subject = null;
        Set pubCreds = null;
        Object o = null;
        Iterator i = null;
        // extract the current AccessControlContext
        acc = AccessController.getContext();
        if ((acc == null) &&
            this.logger.isLoggable(java.util.logging.Level.WARNING)) {
            this.logger.warning("cannot get AccessController from context");
            return null;
        }
        // Callee is local
        subject = Subject.getSubject(acc);
        // Subject.getSubject returns null when the current code does not run under a Subject, as
        // with an in-process caller. Such a call is reported as local, not as unknown.
        if (subject == null) {
            return "<Local>";
        }
        // extract the subject public credentials
        pubCreds = subject.getPublicCredentials();
        if (pubCreds == null) {
            this.logger.warning("cannot get pubCreds from subject");
            return null;
        }
        // search the connection id
        for (i = pubCreds.iterator(); i.hasNext();) {
            o = i.next();
            if (o.getClass() == ConnectionIdentifier.class) {
                return ((ConnectionIdentifier)o).getName();
            }
        }
        // not found
        return null;
    }

    /**
     * Writes one FINEST record naming the caller: Unknown for null, Local for the <Local> marker,
     * otherwise host and port from the parser, or the raw id when there is no parser. Every caller
     * invokes it only inside a FINEST check, so it does not test the level itself.
     */
    private void logMethodEntrance(String cnx) {
        if (cnx == null) {
            this.logger.finest("From Connection : Unknown");
            return;
        }
        // The literal must match the marker that getConnectionIdFromSubject returns exactly, or
        // local callers would be passed to the parser as if they were remote ids.
        if (cnx.compareTo("<Local>") == 0) {
            this.logger.finest("From Connection : Local");
            return;
        }
        // Example: with a parser that returns host h1 and port 9999, the record reads From
        // Connection : <h1:9999>.
        StringBuffer msg = new StringBuffer("From Connection : <");
        if (this.myParser != null) {
            InstrumConnectionClientDesc clnt = this.myParser.parse(cnx);
            msg.append(clnt.getHost());
            msg.append(":");
            msg.append(clnt.getPort());
            msg.append(">");
        } else {
            msg.append(cnx);
        }
        this.logger.finest(msg.toString());
    }

    /**
     * Forwards a single attribute read. Unlike most methods here, it reads the start time before
     * the try, so the finally block can log the elapsed milliseconds and the success flag at FINE
     * whether the server returned or threw.
     */
    public Object getAttribute(ObjectName name, String attribute)
        throws MBeanException, AttributeNotFoundException,
        InstanceNotFoundException, ReflectionException {
        Object result = null;
        // Stays FALSE unless the server call returns, so the closing record shows success=false on
        // every exception path, including a SecurityException.
        Boolean success = Boolean.FALSE;
        String cnx = null;
        // The connection id is resolved only at FINEST. At other levels cnx stays null, and the
        // exception loggers look it up themselves only if SEVERE is enabled, so the credential
        // scan is skipped when nothing would print it.
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "getAttribute <{0}> on object name <{1}>", new Object[] {
                    attribute, name
                });
        }
        // start must be in scope for the finally block, which is why it is declared outside the
        // try.
        long start = InstrumTimes.getNsTime();
        try {
            result = this.getMBeanServer().getAttribute(name, attribute);
            success = Boolean.TRUE;
            // Only successful calls feed the timing statistics; a failure is counted, but its
            // duration is never recorded.
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (MBeanException e) {
            // Each checked exception this method declares is counted once as a failed operation,
            // logged, and rethrown unchanged, so the caller sees exactly what the server threw.
            // Runtime exceptions other than SecurityException pass through without touching the
            // statistics.
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getAttribute");
            throw e;
        } catch (AttributeNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getAttribute");
            throw e;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getAttribute");
            throw e;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getAttribute");
            throw e;
        } catch (java.lang.SecurityException s) {
            // A SecurityException, raised when an access check refuses the caller, is counted as
            // an authentication failure, not as a failed operation, so each call adds to at most
            // one of the two counters.
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "getAttribute");
            throw s;
        } finally {
            // Runs after both the return and the rethrow. Example: an elapsed 2,499,999 ns becomes
            // 2 ms, because integer division by 1,000,000 truncates.
            if (this.logger.isLoggable(Level.FINE)) {
                Long time =
                    new Long((InstrumTimes.getNsTime() - start) / 1000000);
                this.logger.log(Level.FINE,
                    "getAttribute <{0}> on object name <{1}> success={2} took {3} millis",
                    new Object[] {
                        attribute, name, success, time
                    });
            }
        }
    }

    /**
     * Forwards adding a listener object; the server then delivers notifications from the named
     * MBean straight to that object. Only InstanceNotFoundException counts as a failed operation.
     */
    public void addNotificationListener(ObjectName name,
        NotificationListener listener, NotificationFilter filter,
        Object handback) throws InstanceNotFoundException {
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "addNotificationListener on object name <{0}>", name);
        }
        try {
            // start is declared inside the try here because no finally block needs it. The
            // measured time covers only the server call, not the entry logging above it.
            long start = InstrumTimes.getNsTime();
            this.getMBeanServer().addNotificationListener(name, listener,
                filter, handback);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "addNotificationListener");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "addNotificationListener");
            throw s;
        }
    }

    /**
     * The listener here is itself an MBean named by an ObjectName. The bookkeeping matches the
     * listener-object form, and both forms log the same method name, so the logs do not tell them
     * apart.
     */
    public void addNotificationListener(ObjectName name,
        ObjectName listener, NotificationFilter filter, Object handback)
        throws InstanceNotFoundException {
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "addNotificationListener on object name <{0}>", name);
        }
        try {
            long start = InstrumTimes.getNsTime();
            // The overload is chosen by the static type of listener, so this call reaches the
            // ObjectName form on the server.
            this.getMBeanServer().addNotificationListener(name, listener,
                filter, handback);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "addNotificationListener");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "addNotificationListener");
            throw s;
        }
    }

    /**
     * Creates and registers an MBean of the given class through the wrapped server. The
     * ObjectInstance the server returns goes back to the caller unchanged. Each of the five
     * declared exceptions counts as one failed operation before it is rethrown.
     */
    public ObjectInstance createMBean(String className, ObjectName name)
        throws ReflectionException, InstanceAlreadyExistsException,
        MBeanRegistrationException, MBeanException,
        NotCompliantMBeanException {
        ObjectInstance result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "Create MBean of class <{0}> object name <{1}>", new Object[] {
                    className, name
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            // A null name is passed on to the server as is; the server decides how it is handled.
            result = this.getMBeanServer().createMBean(className, name);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (InstanceAlreadyExistsException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (MBeanRegistrationException e) {
            // MBeanRegistrationException extends MBeanException, so this narrower catch must come
            // before the MBeanException one for the code to compile. Both paths do the same
            // bookkeeping.
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (MBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (NotCompliantMBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "createMBean");
            throw s;
        }
    }

    /**
     * Same as the two-argument form, except that the constructor is chosen by signature: class
     * names that match params position by position. Both arrays are passed to the server
     * unchanged.
     */
    public ObjectInstance createMBean(String className, ObjectName name,
        Object[] params, String[] signature) throws ReflectionException,
        InstanceAlreadyExistsException, MBeanRegistrationException,
        MBeanException, NotCompliantMBeanException {
        ObjectInstance result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "createMBean <{0}:{1}> params:{2} signature: {3}",
                new Object[] {
                    className, name, params, signature
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            result =
                    this.getMBeanServer().createMBean(className, name, params,
                    signature);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (InstanceAlreadyExistsException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (MBeanRegistrationException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (MBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (NotCompliantMBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "createMBean");
            throw s;
        }
    }

    /**
     * Loads the class through the class loader registered as an MBean under loaderName. This adds
     * InstanceNotFoundException for when that loader is not registered, and that too counts as a
     * failed operation.
     */
    public ObjectInstance createMBean(String className, ObjectName name,
        ObjectName loaderName) throws ReflectionException,
        InstanceAlreadyExistsException, MBeanRegistrationException,
        MBeanException, NotCompliantMBeanException,
        InstanceNotFoundException {
        ObjectInstance result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "createMBean <classname={0}:object name:{1}:loader={2}>",
                new Object[] {
                    className, name, loaderName
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            result =
                    this.getMBeanServer().createMBean(className, name,
                    loaderName);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (InstanceAlreadyExistsException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (MBeanRegistrationException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (MBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (NotCompliantMBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "createMBean");
            throw s;
        }
    }

    /**
     * Combines the named loader with an explicit constructor signature. The FINE record carries
     * all five arguments, and the same six checked exceptions are counted and rethrown as in the
     * loader-only form.
     */
    public ObjectInstance createMBean(String className, ObjectName name,
        ObjectName loaderName, Object[] params, String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
        MBeanRegistrationException, MBeanException,
        NotCompliantMBeanException, InstanceNotFoundException {
        ObjectInstance result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(
                Level.FINE,
                "createMBean <classname={0}:object name:{1}:loader={2}>, param=<{3}>, signature=<{4}>",
                new Object[] {
                    className, name, loaderName, params, signature
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            result =
                    this.getMBeanServer().createMBean(className, name,
                    loaderName, params, signature);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (InstanceAlreadyExistsException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (MBeanRegistrationException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (MBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (NotCompliantMBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "createMBean");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "createMBean");
            throw s;
        }
    }

    public ObjectInputStream deserialize(ObjectName name, byte[] data)
        throws InstanceNotFoundException, OperationsException {
        return null;
    }

    public ObjectInputStream deserialize(String className, byte[] data)
        throws OperationsException, ReflectionException {
        return null;
    }

    public ObjectInputStream deserialize(String className,
        ObjectName loaderName, byte[] data) throws InstanceNotFoundException,
        OperationsException, ReflectionException {
        return null;
    }

    /**
     * Forwards a bulk read. The server returns an AttributeList holding only the attributes it
     * could read; a failure on a single attribute does not throw. So success=true in the closing
     * record does not mean every requested name came back.
     */
    public AttributeList getAttributes(ObjectName name, String[] attributes)
        throws InstanceNotFoundException, ReflectionException {
        AttributeList result = null;
        Boolean success = Boolean.FALSE;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "getAttributes on ObjectName <{0}>",
                name);
            // At FINE each requested name gets its own record before the call, so a list of n
            // names writes n + 1 records before the server is called.
            for (int i = 0; i < attributes.length; i++) {
                this.logger.log(Level.FINE, "attributes <{0}>", attributes[i]);
            }
        }
        long start = InstrumTimes.getNsTime();
        try {
            result = this.getMBeanServer().getAttributes(name, attributes);
            success = Boolean.TRUE;
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getAttributes");
            throw e;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getAttributes");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "getAttributes");
            throw s;
        } finally {
            if (this.logger.isLoggable(Level.FINE)) {
                Long time =
                    new Long((InstrumTimes.getNsTime() - start) / 1000000);
                // Arrays.asList makes the message show the names rather than the array's identity,
                // and the null test guards that conversion.
                this.logger.log(Level.FINE,
                    "getAttributes <{0}> on object name <{1}> success={2} took {3} millis",
                    new Object[] {
                        attributes == null ? null : Arrays.asList(attributes),
                        name, success, time
                    });
            }
        }
    }

    /**
     * Returns the class loader that is registered as an MBean under loaderName. Only a missing
     * name counts as a failed operation; a null name is passed on to the server unchanged.
     */
    public ClassLoader getClassLoader(ObjectName loaderName)
        throws InstanceNotFoundException {
        ClassLoader result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "getClassLoader on ObjectName <{0}>",
                loaderName);
        }
        try {
            long start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().getClassLoader(loaderName);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getClassLoader");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "getClassLoader");
            throw s;
        }
    }

    /**
     * Returns the loader that loaded the named MBean's class. getClassLoader, by contrast, looks
     * up a loader that is itself registered under the given name.
     */
    public ClassLoader getClassLoaderFor(ObjectName mbeanName)
        throws InstanceNotFoundException {
        ClassLoader result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "getClassLoaderFor for ObjectName <{0}>", mbeanName);
        }
        try {
            long start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().getClassLoaderFor(mbeanName);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getClassLoaderFor");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "getClassLoaderFor");
            throw s;
        }
    }

    /**
     * Declares no checked exceptions, so a SecurityException is the only failure counted. The
     * repository object comes straight from the server, and whatever the caller does with it later
     * is not counted or timed here.
     */
    public ClassLoaderRepository getClassLoaderRepository() {
        ClassLoaderRepository result = null;
        long start = 0;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.fine("getClassLoaderRepository ");
        }
        try {
            // start is set to 0 outside the try but only read after this assignment, so the 0
            // never reaches the statistics.
            start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().getClassLoaderRepository();
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "getClassLoaderRepository");
            throw s;
        }
    }

    /**
     * Forwards the default-domain lookup. Only SecurityException is caught, so the statistics see
     * this call only as a success or as an authentication failure.
     */
    public String getDefaultDomain() {
        String result = null;
        long start = 0;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.fine("getDefaultDomain");
        }
        try {
            start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().getDefaultDomain();
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "getDefaultDomain");
            throw s;
        }
    }

    /**
     * Returns the server's current domain names. Like the other methods without checked
     * exceptions, it can add to the operation count or the authentication-failure count, never to
     * failed operations.
     */
    public String[] getDomains() {
        String[] result = null;
        long start = 0;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.fine("getDomains");
        }
        try {
            start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().getDomains();
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "getDomains");
            throw s;
        }
    }

    /**
     * Returns the number of MBeans the server reports at call time. The Integer is handed back as
     * is, and a success is timed like any other forwarded call.
     */
    public Integer getMBeanCount() {
        Integer result = null;
        long start = 0;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.fine("getMBeanCount");
        }
        try {
            start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().getMBeanCount();
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "getMBeanCount");
            throw s;
        }
    }

    /**
     * Three checked failures are counted: the MBean is missing, building its info fails during
     * introspection, or a reflection error occurs. All three are logged and rethrown without being
     * wrapped.
     */
    public MBeanInfo getMBeanInfo(ObjectName name)
        throws InstanceNotFoundException, IntrospectionException,
        ReflectionException {
        MBeanInfo result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "getMBeanInfo on <{0}>", name);
        }
        try {
            long start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().getMBeanInfo(name);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getMBeanInfo");
            throw e;
        } catch (IntrospectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getMBeanInfo");
            throw e;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getMBeanInfo");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "getMBeanInfo");
            throw s;
        }
    }

    /**
     * Looks up the registered instance under name. Only its absence is counted as a failed
     * operation; a SecurityException goes to the authentication-failure counter instead.
     */
    public ObjectInstance getObjectInstance(ObjectName name)
        throws InstanceNotFoundException {
        ObjectInstance result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "getObjectInstance on <{0}>", name);
        }
        try {
            long start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().getObjectInstance(name);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "getObjectInstance");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "getObjectInstance");
            throw s;
        }
    }

    /**
     * Creates an object through the server's loaders without registering it, and returns the
     * object as is. A ReflectionException, for example when the class cannot be found, and an
     * MBeanException from the constructor are both counted as failed operations.
     */
    public Object instantiate(String className) throws ReflectionException,
        MBeanException {
        Object result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "instantiate on <{0}>", className);
        }
        try {
            long start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().instantiate(className);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "instantiate");
            throw e;
        } catch (MBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "instantiate");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "instantiate");
            throw s;
        }
    }

    /**
     * Calls the constructor matched by signature with params. The bookkeeping matches the
     * no-argument form, and the FINE record adds the two arrays.
     */
    public Object instantiate(String className, Object[] params,
        String[] signature) throws ReflectionException, MBeanException {
        Object result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "instantiate on <{0}> params :{1} signature:{2}",
                new Object[] {
                    className, params, signature
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            result =
                    this.getMBeanServer().instantiate(className, params,
                    signature);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "instantiate");
            throw e;
        } catch (MBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "instantiate");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "instantiate");
            throw s;
        }
    }

    /**
     * Loads the class through the loader MBean named loaderName, which adds
     * InstanceNotFoundException for a missing loader to the failures that are counted.
     */
    public Object instantiate(String className, ObjectName loaderName)
        throws ReflectionException, MBeanException,
        InstanceNotFoundException {
        Object result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "instantiate on <{0}> loader name :{1}", new Object[] {
                    className, loaderName
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().instantiate(className, loaderName);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "instantiate");
            throw e;
        } catch (MBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "instantiate");
            throw e;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "instantiate");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "instantiate");
            throw s;
        }
    }

    /**
     * Named loader plus an explicit constructor. The three checked failures are counted alike, and
     * the SecurityException path is kept separate as in every other method.
     */
    public Object instantiate(String className, ObjectName loaderName,
        Object[] params, String[] signature) throws ReflectionException,
        MBeanException, InstanceNotFoundException {
        Object result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(
                Level.FINE,
                "instantiate on <{0}> loader name :{1} params :{2} signature:{3}",
                new Object[] {
                    className, loaderName, params, signature
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            result =
                    this.getMBeanServer().instantiate(className, loaderName,
                    params, signature);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "instantiate");
            throw e;
        } catch (MBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "instantiate");
            throw e;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "instantiate");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "instantiate");
            throw s;
        }
    }

    /**
     * Forwards an operation call on an MBean. Its entry record is written at FINER, not FINE, so
     * at FINE only the closing record with success flag and duration appears, while at FINER both
     * appear. Like getAttribute, it takes start before the try so the finally block can report the
     * time.
     */
    public Object invoke(ObjectName name, String operationName,
        Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException,
        ReflectionException {
        Object result = null;
        Boolean success = Boolean.FALSE;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINER)) {
            this.logger.log(Level.FINER,
                "invoke on <{0}> operation name <{1}> params :{2} signature:{3}",
                new Object[] {
                    name, operationName, params, signature
                });
        }
        // Declared outside the try because the finally block reads it to compute milliseconds.
        long start = InstrumTimes.getNsTime();
        try {
            result =
                    this.getMBeanServer().invoke(name, operationName, params,
                    signature);
            // Set only after the server returns, so any exception leaves the closing record at
            // success=false.
            success = Boolean.TRUE;
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "invoke");
            throw e;
        } catch (MBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "invoke");
            throw e;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "invoke");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "invoke");
            throw s;
        } finally {
            if (this.logger.isLoggable(Level.FINE)) {
                Long time =
                    new Long((InstrumTimes.getNsTime() - start) / 1000000);
                this.logger.log(Level.FINE,
                    "invoke on <{0}> operation name <{1}> success={2} took {3} millis",
                    new Object[] {
                        name, operationName, success, time
                    });
            }
        }
    }

    /**
     * Asks the server whether the named MBean is an instance of className. Both true and false are
     * successes; only a missing MBean counts as a failed operation.
     */
    public boolean isInstanceOf(ObjectName name, String className)
        throws InstanceNotFoundException {
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "isInstanceOf on <{0}> class name <{1}>", new Object[] {
                    name, className
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            // result is a local inside the try because nothing after the try uses it.
            boolean result =
                this.getMBeanServer().isInstanceOf(name, className);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "isInstanceOf");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "isInstanceOf");
            throw s;
        }
    }

    /**
     * Never throws a checked exception. An unregistered name simply returns false and still counts
     * as a successful, timed operation.
     */
    public boolean isRegistered(ObjectName name) {
        long start = 0;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "isRegistered on <{0}>", name);
        }
        try {
            start = InstrumTimes.getNsTime();
            boolean result = this.getMBeanServer().isRegistered(name);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "isRegistered");
            throw s;
        }
    }

    /**
     * Forwards a query and returns the server's set of ObjectInstance values unchanged. An empty
     * result counts as a success like any other. The query expression is only logged here, and the
     * server evaluates it.
     */
    public Set queryMBeans(ObjectName name, QueryExp query) {
        Set result = null;
        long start = 0;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "queryMBeans on <{0}> : {1}",
                new Object[] {
                    name, query
                });
        }
        try {
            start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().queryMBeans(name, query);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "queryMBeans");
            throw s;
        }
    }

    /**
     * Like queryMBeans, but returns ObjectName values. The same success and authentication-failure
     * bookkeeping applies, and no failed-operation path exists because no checked exception is
     * declared.
     */
    public Set queryNames(ObjectName name, QueryExp query) {
        Set result = null;
        long start = 0;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "queryNames on <{0}> : {1}",
                new Object[] {
                    name, query
                });
        }
        try {
            start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().queryNames(name, query);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "queryNames");
            throw s;
        }
    }

    /**
     * Registers an existing object under name and returns the server's ObjectInstance for it. The
     * FINE record formats the object itself, so its toString runs whenever FINE is on.
     */
    public ObjectInstance registerMBean(Object object, ObjectName name)
        throws InstanceAlreadyExistsException, MBeanRegistrationException,
        NotCompliantMBeanException {
        ObjectInstance result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "registerMBean on <{0}> name : <{1}>",
                new Object[] {
                    object, name
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            result = this.getMBeanServer().registerMBean(object, name);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (InstanceAlreadyExistsException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "registerMBean");
            throw e;
        } catch (MBeanRegistrationException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "registerMBean");
            throw e;
        } catch (NotCompliantMBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "registerMBean");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "registerMBean");
            throw s;
        }
    }

    /**
     * Removes a listener object from the named MBean. In JMX this two-argument form drops every
     * registration of that listener, whatever filter and handback it was added with. A missing
     * MBean and a missing listener each count as one failed operation.
     */
    public void removeNotificationListener(ObjectName name,
        NotificationListener listener) throws InstanceNotFoundException,
        ListenerNotFoundException {
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "removeNotificationListener on <{0}> listener : <{1}>",
                new Object[] {
                    name, listener
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            this.getMBeanServer().removeNotificationListener(name, listener);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "removeNotificationListener");
            throw e;
        } catch (ListenerNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "removeNotificationListener");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "removeNotificationListener");
            throw s;
        }
    }

    /**
     * Removes only the registration that matches listener, filter and handback together. If no
     * such triple is registered, the server throws ListenerNotFoundException, which is counted and
     * rethrown.
     */
    public void removeNotificationListener(ObjectName name,
        NotificationListener listener, NotificationFilter filter,
        Object handback) throws InstanceNotFoundException,
        ListenerNotFoundException {
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "removeNotificationListener on <{0}> listener : <{1}>",
                new Object[] {
                    name, listener
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            this.getMBeanServer().removeNotificationListener(name, listener,
                filter, handback);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "removeNotificationListener");
            throw e;
        } catch (ListenerNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "removeNotificationListener");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "removeNotificationListener");
            throw s;
        }
    }

    /**
     * Removes every registration of the MBean listener named by listener. The bookkeeping is the
     * same as in the listener-object form.
     */
    public void removeNotificationListener(ObjectName name,
        ObjectName listener) throws InstanceNotFoundException,
        ListenerNotFoundException {
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "removeNotificationListener on <{0}> listener : <{1}>",
                new Object[] {
                    name, listener
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            this.getMBeanServer().removeNotificationListener(name, listener);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "removeNotificationListener");
            throw e;
        } catch (ListenerNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "removeNotificationListener");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "removeNotificationListener");
            throw s;
        }
    }

    /**
     * Removes the single registration of the MBean listener that matches filter and handback. The
     * FINE record does not show the filter or the handback, so it reads the same as the
     * two-argument forms.
     */
    public void removeNotificationListener(ObjectName name,
        ObjectName listener, NotificationFilter filter, Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "removeNotificationListener on <{0}> listener : <{1}>",
                new Object[] {
                    name, listener
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            this.getMBeanServer().removeNotificationListener(name, listener,
                filter, handback);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "removeNotificationListener");
            throw e;
        } catch (ListenerNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "removeNotificationListener");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "removeNotificationListener");
            throw s;
        }
    }

    /**
     * Forwards a single attribute write. Five checked failures are each counted and rethrown; they
     * include an unknown attribute and a value the MBean rejects with
     * InvalidAttributeValueException.
     */
    public void setAttribute(ObjectName name, Attribute attribute)
        throws InstanceNotFoundException, AttributeNotFoundException,
        InvalidAttributeValueException, MBeanException,
        ReflectionException {
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE,
                "setAttribute on <{0}> attribut : <{1}>", new Object[] {
                    name, attribute
                });
        }
        try {
            long start = InstrumTimes.getNsTime();
            // Nothing is returned on success; a normal return is what counts as one timed
            // operation.
            this.getMBeanServer().setAttribute(name, attribute);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "setAttribute");
            throw e;
        } catch (AttributeNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "setAttribute");
            throw e;
        } catch (InvalidAttributeValueException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "setAttribute");
            throw e;
        } catch (MBeanException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "setAttribute");
            throw e;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "setAttribute");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "setAttribute");
            throw s;
        }
    }

    /**
     * Forwards a bulk write and returns the AttributeList of attributes the server actually set.
     * As with getAttributes, a failure on a single attribute leaves that attribute out of the
     * result instead of throwing, so this still counts as a success.
     */
    public AttributeList setAttributes(ObjectName name,
        AttributeList attributes) throws InstanceNotFoundException,
        ReflectionException {
        AttributeList result = null;
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "setAttributes on <{0}>", name);
            // Each entry is cast to Attribute for logging. String.valueOf turns a null value into
            // the text null, so a null value does not break the log record.
            Iterator i = attributes.iterator();
            Attribute attr = null;
            while (i.hasNext()) {
                attr = (Attribute)i.next();
                this.logger.log(Level.FINE, "Attribute <{0}> value <{1}>",
                    new Object[] {
                        attr.getName(), String.valueOf(attr.getValue())
                    });
            }
        }
        try {
            long start = InstrumTimes.getNsTime();
            result =
                    this.getMBeanServer().setAttributes(name, attributes);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
            return result;
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "setAttributes");
            throw e;
        } catch (ReflectionException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "setAttributes");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "setAttributes");
            throw s;
        }
    }

    /**
     * Unregisters the named MBean. A missing name and a failure raised during unregistration are
     * each counted as one failed operation before being rethrown, and a SecurityException goes to
     * the authentication-failure counter.
     */
    public void unregisterMBean(ObjectName name)
        throws InstanceNotFoundException, MBeanRegistrationException {
        String cnx = null;
        if (this.logger.isLoggable(java.util.logging.Level.FINEST)) {
            cnx = this.getConnectionIdFromSubject();
            this.logMethodEntrance(cnx);
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "unregisterMBean on <{0}>", name);
        }
        try {
            long start = InstrumTimes.getNsTime();
            this.getMBeanServer().unregisterMBean(name);
            this.fwdStats.updateTimes(InstrumTimes.getNsTime() - start);
            this.fwdStats.incrNumberOfOperations();
        } catch (InstanceNotFoundException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "unregisterMBean");
            throw e;
        } catch (MBeanRegistrationException e) {
            this.fwdStats.incrNumberOfFailedOperations();
            this.logMethodException(cnx, e, "unregisterMBean");
            throw e;
        } catch (java.lang.SecurityException s) {
            this.fwdStats.incrAuthenticationFailure(1);
            this.logSecurityException(cnx, "unregisterMBean");
            throw s;
        }
    }
}
