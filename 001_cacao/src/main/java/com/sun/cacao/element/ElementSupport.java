/*
 * Gives MBeans an administrative state, an operational state, a usage state and an availability
 * status set, and turns changes of the first two into calls of the subclass's start() and stop().
 * An element runs only while it is UNLOCKED and ENABLED: unlocking an ENABLED element or enabling
 * an UNLOCKED one calls start(), and locking or disabling a running element calls stop(). Each of
 * these calls runs as the container Subject captured in the constructor. Administrative and
 * operational changes take one shared lock, so start() and stop() run with it held, and the two
 * setters may call each other re-entrantly. Every change is reported as a JMX notification stamped
 * with an increasing sequence number, but only when the element has an object name.
 */
package com.sun.cacao.element;

import com.sun.cacao.agent.auth.SecureNotificationBroadcasterSupport;
import com.sun.cacao.common.instrum.impl.InstrumConfiguration;
import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.cacao.impl.AttributeChangeRequestNotification;

import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;
import javax.security.auth.Subject;

/**
 * This class is to help the implementation of MBeans that require the notion of administrative
 * state and operational state
 */
public abstract class ElementSupport extends SecureNotificationBroadcasterSupport implements
    ElementMBean {
    /**
     * Guards administrativeState, sequenceNumber and operationalState changes. Operational reads
     * and the usage and availability fields use no lock.
     */
    private java.lang.Object lock = new java.lang.Object();

    /**
     * Shared by all elements; state changes are traced at FINE, failed start or stop calls at
     * WARNING.
     */
    private static Logger logger = Logger.getLogger("com.sun.cacao.element");
    /**
     * Source of every notification; while it is null, each notification below is skipped, yet
     * states still change and start() and stop() still run.
     */
    private ObjectName myName = null;

    /**
     * Retreives the this element's object name
     */
    public ObjectName getObjectName() {
        // Reads the field without the lock, so it may be called from inside setAdministrativeState
        // and setOperationalState.
        return myName;
    }

    protected void setObjectName(ObjectName myName){
        this.myName = myName;
    }

    /**
     * Captured once by the constructor and passed to every Subject.doAs call below, so start() and
     * stop() run as that Subject whichever thread changes the state.
     */
    private Subject subject = null;

    /**
     * A new element starts LOCKED, so start() is not called until an administrator unlocks it.
     */
    private AdministrativeStateEnum administrativeState = AdministrativeStateEnum.LOCKED;

    public ElementSupport(ObjectName myName) {
        this.myName=myName;
        // save the container Subject object.
        // this Subject object is used when starting and stopping this element
        subject = ContainerPrivate.getContainerSubject();
    }

    @Override
    public AdministrativeStateEnum getAdministrativeState() {
        // Blocks while another thread is inside setAdministrativeState or setOperationalState,
        // including while start() or stop() runs.
        synchronized (lock) {
            return administrativeState;
        }
    }

    protected abstract void start() throws java.lang.RuntimeException ;

    protected abstract void stop() throws java.lang.RuntimeException ;

    /**
     * Exported method to lock this element
     */
    @Override
    public void lock () throws Exception {
        // Goes through the full locking sequence, including stop() when the element is ENABLED.
        setAdministrativeState(AdministrativeStateEnum.LOCKED);
    }

    /**
     * Exported method to unlock this element
     */
    @Override
    public void unlock () throws Exception{
        // Calls start() only if the operational state is ENABLED at that moment.
        setAdministrativeState(AdministrativeStateEnum.UNLOCKED);
    }

    /**
     * sets the administrative state. Available administrative state are LOCKED  or UNLOCKED
     * The administrative state reflects the command given by an administrator to an Element.
     * The administrative state doesn't reflect the real state of an Element. The configuration use
     * the administrative state value to offer locking and unlocking capability.
     * An Element is usable only when it's administrative state is UNLOCKED.
     * Note that a "change attribute" notification is sent if this attribute is changed
     * @param v the new administrative state
     * @exception IllegalArgumentException if v is null
     */
    public void setAdministrativeState(AdministrativeStateEnum v) throws IllegalArgumentException {
        // The whole change, including start() or stop(), runs under the lock, so concurrent lock
        // and unlock requests are handled one after the other.
        synchronized (lock) {
            if (v == null) {
                throw new java.lang.IllegalArgumentException("null value");
            }

            // These request notifications are sent before the current state is compared, so a
            // request for the state the element already has still emits one.
            if(InstrumConfiguration.isInstrumActivated())
            {
                // Sending AttributeChangeRequest notification (not saying what the value is)
                if ((   v == AdministrativeStateEnum.LOCKED )&&
                        (myName != null )) 
                     sendNotification(
                        new AttributeChangeRequestNotification(
                            "com.sun.cacao.AttributeChangeRequest.requested",
                            myName,
                            AdministrativeStateEnum.LOCKED,
                            generateSequenceNumber()));
                if ( ( v == AdministrativeStateEnum.UNLOCKED )&&
                     ( myName != null )){
                     sendNotification(
                        new AttributeChangeRequestNotification(
                            "com.sun.cacao.AttributeChangeRequest.requested",
                            myName,
                            AdministrativeStateEnum.UNLOCKED,
                            generateSequenceNumber()));
                }
            }

            // Asking for the current state again does nothing more: no start(), no stop() and no
            // change notification.
            if(this.administrativeState!=v) {
                // value has changed...

                com.sun.cacao.Enum oldState = this.administrativeState;

                try {
                    if (v==AdministrativeStateEnum.LOCKED) {
                        // Locking passes through SHUTTING_DOWN, and listeners get a first change
                        // notification from the old state to SHUTTING_DOWN before stop() is
                        // called.
                        this.administrativeState = AdministrativeStateEnum.SHUTTING_DOWN;
                        if (myName != null) {
                            javax.management.AttributeChangeNotification notif =
                                new javax.management.AttributeChangeNotification(
                                     myName,
                                     generateSequenceNumber(),
                                     System.currentTimeMillis(),
                                     "Administrative state change",
                                     "AdministrativeState",
                                     oldState.getClass().getName(),
                                     oldState,
                                     this.administrativeState);
                            sendNotification(notif);
                        }
                    }else {
                        // case were the new state is unlocked.
                        // we need to do the start()

                        this.administrativeState = v;
                    }

                   // Logs the intermediate state: SHUTTING_DOWN when locking, UNLOCKED when
                   // unlocking.
                   if (logger.isLoggable(Level.FINE)) {
                    logger.log (Level.FINE, "Administrative state change to {0} : {1}",
                        new Object[]{this.administrativeState, getObjectName()});
                    }

                    // Only a request for UNLOCKED takes this branch; any other value,
                    // SHUTTING_DOWN included, ends in the locking branch and finishes LOCKED.
                    if( this.administrativeState == AdministrativeStateEnum.UNLOCKED) {

                        // only start the Element if the operational state is ENABLE (its own
                        // state: a module manager's getter shows its module's)
                        if( operationalState == OperationalStateEnum.ENABLED) {

                            try {
                                // start() runs with the lock held, so it must not wait on another
                                // thread that needs this element's lock.
                                Subject.doAs (
                                    subject,
                                    new PrivilegedExceptionAction() {
                                        @Override
                                        public Object run() throws Exception {
                                            start();
                                            return null;
                                        }
                                    }
                                );
                            } catch (Throwable e) {
                                // A failed start leaves the administrative state UNLOCKED; only
                                // the operational state is changed below.
                                if(( myName != null )&&
                                   ( InstrumConfiguration.isInstrumActivated() )){                                       sendNotification(
                                        new AttributeChangeRequestNotification(
                                            "com.sun.cacao.AttributeChangeRequest.failed",
                                            myName,
                                            AdministrativeStateEnum.UNLOCKED,
                                            generateSequenceNumber()));
                                }
                                logger.log(Level.WARNING,
                                    MessageFormat.format("caught throwable when starting : {0}",
                                    e.getMessage()), e);
                                // Because the element is still UNLOCKED here, the DISABLED change
                                // calls stop() after the failed start(); any throwable from it is
                                // only logged.
                                try {
                                    // set the element operational state to DISABLE if the starting
                                    // failed
                                    setOperationalState(OperationalStateEnum.DISABLED);

                                } catch (Throwable th) {
                                    logger.log(Level.WARNING,
                                        MessageFormat.format("caught throwable when disabling : {0}",
                                        th.getMessage()), th);
                                }
                            }
                        }

                    } else {
                        // Makes the final notification report SHUTTING_DOWN to LOCKED rather than
                        // the original state, so locking from UNLOCKED gives two notifications:
                        // UNLOCKED to SHUTTING_DOWN, then SHUTTING_DOWN to LOCKED.
                        oldState = this.administrativeState;
                        if( operationalState == OperationalStateEnum.ENABLED) {
                            try {
                                // stop() is called only for an ENABLED element; a DISABLED one is
                                // taken as already stopped.
                                Subject.doAs (
                                    subject,
                                    new PrivilegedExceptionAction() {
                                        @Override
                                        public Object run() throws Exception {
                                            stop();
                                            return null;
                                        }
                                    }
                                );
                                // LOCKED is set only after stop() returns normally.
                                this.administrativeState = AdministrativeStateEnum.LOCKED;
                            } catch (Throwable e) {
                                if (( myName != null )&&
                                    ( InstrumConfiguration.isInstrumActivated() )){
                                    sendNotification(
                                        new AttributeChangeRequestNotification(
                                        "com.sun.cacao.AttributeChangeRequest.failed",
                                        myName,
                                        AdministrativeStateEnum.LOCKED,
                                        generateSequenceNumber()));
                                }
                                logger.log(Level.WARNING,
                                    MessageFormat.format("caught throwable when stopping : {0}",
                                    e.getMessage()), e);
                                // Even when stop() fails the element ends LOCKED, so an
                                // administrator's lock always takes effect.
                                this.administrativeState = AdministrativeStateEnum.LOCKED;
                                v = AdministrativeStateEnum.LOCKED;
                                // With the administrative state already LOCKED, this DISABLED
                                // change does not call stop() a second time.
                                try {
                                    // set the element operational state to DISABLE if the stopping
                                    // failed
                                    setOperationalState(OperationalStateEnum.DISABLED);

                                } catch (Throwable th) {
                                    logger.log(Level.WARNING,
                                        MessageFormat.format("caught throwable when disabling : {0}",
                                        th.getMessage()), th);
                                }
                            }
                        } else {
                            // A DISABLED element goes straight to LOCKED without calling stop().
                            this.administrativeState = AdministrativeStateEnum.LOCKED;
                        }
                    }
               }finally {
                    // Sent whether start() or stop() succeeded or failed; for example, an unlock
                    // whose start() throws still reports LOCKED to UNLOCKED, after the operational
                    // change to DISABLED was reported.
                    if (myName != null) {
                        javax.management.AttributeChangeNotification notif =
                            new javax.management.AttributeChangeNotification(
                                myName,
                                generateSequenceNumber(),
                                System.currentTimeMillis(),
                                "Administrative state change",
                                "AdministrativeState",
                                oldState.getClass().getName(),
                                oldState,
                                this.administrativeState);
                    sendNotification(notif);
                   }
                }
            } // if(this.administrativeState!=v)
        } // synchronized
    } // setAdministrativeState

    //
    //
    // Operational State Attribute
    //
    //
    private OperationalStateEnum operationalState = OperationalStateEnum.ENABLED;

    /**
     * returns  the operational State.
     * used to reflect if an Element can be used. If the service includes prerequisite,
     * this attribute is set to  ENABLE as soon as those all the prerequisite are available again
     * @return the operational state
     */
    @Override
    public OperationalStateEnum getOperationalState() {
        // Read without the lock, so a reader may see a value that a setter running under the lock
        // is about to change.
        return operationalState;
    }

    /**
     * sets the operational State value.
     * A change will be notified by a "change attribute" notification.
     * @param v the new operational state
     * @exception IllegalArgumentException if the operational isState is set to
     * ENABLE it the availability Status is not empty.
     */
    protected void setOperationalState(OperationalStateEnum v) throws IllegalArgumentException {
        // The state change below runs under the lock, serialised with setAdministrativeState.
        if (v == null) {
            throw new java.lang.IllegalArgumentException("null value");
        }

        // Checked before the lock is taken; the set is a copy, so later adds or removes do not
        // change this result.
        java.util.Set availabilityStatus = getAvailabilityStatusSet();

        // For example, with one status in the set a call with ENABLED throws, while DISABLED is
        // still accepted.
        if (!((availabilityStatus == null) || (availabilityStatus.size() == 0)) &&
            (v == OperationalStateEnum.ENABLED)) {
            logger.log(Level.FINE,
                "Cannot change operational state to {0} : for {1} availability status is not empty",
                new Object[] {v, getObjectName()});
            throw new java.lang.IllegalArgumentException(
                "cannot set operational state to ENABLE when availability status is not empty");
        }

        // The same lock as setAdministrativeState; taking it again from inside that method works
        // because Java monitors are re-entrant.
        synchronized (lock) {
        // Setting the current value again is a no-op: no start(), no stop() and no notification.
        if(operationalState!=v) {
            com.sun.cacao.Enum oldState = operationalState;
            // The new value is stored before start() or stop() runs, so it stays in place even
            // when those calls throw.
            this.operationalState = v;

            if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Operational state change to {0} : {1}",
                new Object[] {v, getObjectName()});
            }

            // Built once with the old and new values and sent on both the success and the failure
            // paths below.
            AttributeChangeNotification notif = null;
            if (myName != null) {
                notif = new javax.management.AttributeChangeNotification(
                        myName,
                        generateSequenceNumber(),
                        System.currentTimeMillis(),
                        "Operational state change",
                        "OperationalState",
                        oldState.getClass().getName(),
                        oldState,
                        operationalState);
            }

            if (v == OperationalStateEnum.ENABLED) {
                // Only an UNLOCKED element is started; a LOCKED one just records ENABLED until it
                // is unlocked.
                if( getAdministrativeState() == AdministrativeStateEnum.UNLOCKED ) {
                    try {
                        Subject.doAs (
                            subject,
                            new PrivilegedExceptionAction() {
                                @Override
                                public Object run() throws Exception {
                                    start();
                                    return null;
                                }
                            }
                        );
                    } catch (Throwable t) {
                        logger.log(Level.WARNING, 
                            MessageFormat.format("caught throwable when starting : {0}",
                            t.getMessage()), t);
                        /**
                         * coming here means that the start() failed at the process level.
                         *
                         */

                        if (myName != null) {
                            // Listeners first see the change to ENABLED even though start()
                            // failed; the nested DISABLED change below then reports a second
                            // change back.
                            sendNotification(notif);
                        }

                        /**
                         * set the element operational state to DISABLE since the starting failed
                         *
                         */
                         try
                         {
                            // This recursive call sees ENABLED, a different value, so it stores
                            // DISABLED and, with the element UNLOCKED, calls stop().
                            setOperationalState(OperationalStateEnum.DISABLED);
                         }
                         catch (Throwable th)
                         {
                             logger.log(Level.WARNING, 
                            MessageFormat.format("caught throwable when disabling : {0}",
                            th.getMessage()), th);
                         }
                         // The caller gets an unchecked exception after the state has already been
                         // set back to DISABLED.
                         throw new java.lang.RuntimeException("Problem when starting a module");
                    }
                }
                // the call to the start method is now successful....
                if (myName != null) {
                    // only when no throwable can send the notification that has a change
                    sendNotification(notif);
                }
            } else if (v == OperationalStateEnum.DISABLED) {
                // A LOCKED element was not running, so disabling it needs no stop() call.
                if( getAdministrativeState() == AdministrativeStateEnum.UNLOCKED ) {
                    try {
                        Subject.doAs (
                            subject,
                            new PrivilegedExceptionAction() {
                                @Override
                                public Object run() throws Exception {
                                    stop();
                                    return null;
                                }
                            }
                        );

                    } catch (Throwable t) {
                               // The state stays DISABLED; the notification is sent before the
                               // exception leaves the method.
                               logger.log (Level.WARNING, " Error in stop() method.",t);
                               if (myName != null) {
                                 sendNotification(notif);
                                }
                                throw new java.lang.RuntimeException(
                                "Problem when stopping a module");
                    }
                }
                // Also reached when the element is not UNLOCKED, so a change to DISABLED is always
                // reported when a name is set.
                if (myName != null) {
                    sendNotification(notif);
                }
            }
        }
        } // synchronized
    }

    //
    //
    // Usage State Attribute
    //
    //
    private UsageStateEnum usageState = UsageStateEnum.IDLE;
    @Override
    public UsageStateEnum getUsageState() {
        // Read and written without the lock.
        return usageState;
    }

    /**
     * Not synchronised; only the final call to setAdministrativeState takes the lock.
     */
    public void setUsageState(UsageStateEnum v) {
        com.sun.cacao.Enum oldState = this.usageState;
        // No notification and no state check happen when the value is unchanged.
        if (oldState == v) {
            return;
        }

        this.usageState = v;

        if (myName != null) {
            javax.management.AttributeChangeNotification notif =
                new javax.management.AttributeChangeNotification(
                        myName,
                        generateSequenceNumber(),
                        System.currentTimeMillis(),
                        "Usage state change",
                        "usageState",
                        oldState.getClass().getName(),
                        oldState,
                        v);

        sendNotification(notif);
        }

        // When usage drops to IDLE while the administrative state reads SHUTTING_DOWN, locking is
        // requested again, which goes through the full sequence in setAdministrativeState.
        if( (this.usageState == UsageStateEnum.IDLE) &&
            (getAdministrativeState() == AdministrativeStateEnum.SHUTTING_DOWN) )
            setAdministrativeState(AdministrativeStateEnum.LOCKED);
    }

    //
    //
    // Availability Status Attribute
    //
    //
    private HashSet availabilityStatusSet = new HashSet();

    /**
     * Reads the set without the lock or a copy.
     */
    public boolean availabilityStatusSetContains(AvailabilityStatusEnum v) {
        return availabilityStatusSet.contains(v);
    }

    public boolean availabilityStatusSetRemove(AvailabilityStatusEnum v) {
        // The clone is taken before the change so the notification carries the set as it was,
        // which differs from the new value.
        java.util.Set oldSet = (java.util.Set)availabilityStatusSet.clone();
        boolean changed = availabilityStatusSet.remove(v);

        if (changed && (myName != null)) {
            javax.management.AttributeChangeNotification notif =
                new javax.management.AttributeChangeNotification(
                        myName,
                        generateSequenceNumber(),
                        System.currentTimeMillis(),
                        "Availability Status Set state change",
                        "AvailabilityStatusSet",
                        oldSet.getClass().getName(),
                        oldSet,
                        availabilityStatusSet);


            sendNotification(notif);

        }
        // False when the value was not in the set; no notification is sent then.
        return changed;
    }

    public boolean availabilityStatusSetAdd(AvailabilityStatusEnum v) {
        // A value already present leaves the set unchanged, so add returns false and nothing is
        // sent.
        java.util.Set oldSet = (java.util.Set)availabilityStatusSet.clone();
        boolean changed = availabilityStatusSet.add(v);

        if (changed && (myName != null)) {
            javax.management.AttributeChangeNotification notif =
                new javax.management.AttributeChangeNotification(
                        myName,
                        generateSequenceNumber(),
                        System.currentTimeMillis(),
                        "Availability Status Set state change",
                        "AvailabilityStatusSet",
                        oldSet.getClass().getName(),
                        oldSet,
                        availabilityStatusSet);

            sendNotification(notif);

        }
        return changed;
    }


    @Override
    public java.util.Set getAvailabilityStatusSet() {
        // Returns a shallow copy, so callers such as setOperationalState cannot change the
        // element's set through it.
        return (java.util.Set) availabilityStatusSet.clone();
    }


    private long sequenceNumber = 0;
    protected long generateSequenceNumber() {
        // Taken under the lock so concurrent notifications never share a number; calls from inside
        // the synchronised setters take it again re-entrantly.
        synchronized (lock) {
            // Post-increment: the first notification gets 0, the next 1, and so on for the life of
            // the element.
            return sequenceNumber++;
        }
    }


    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        // A new array is built on every call, so callers may change it freely.
        MBeanNotificationInfo[] notifInfo = null;
        notifInfo = new MBeanNotificationInfo[4];
        String [] notifTypes = {"jmx.attribute.change"};
        String [] notifTypes_2 = {
            "com.sun.cacao.Elementlifecycle.lock.start",
            "com.sun.cacao.Elementlifecycle.lock.failed",
            "com.sun.cacao.Elementlifecycle.unlock.start",
            "com.sun.cacao.Elementlifecycle.unlock.failed" };
        // The first three entries declare the same notification type and class and differ only in
        // their descriptions.
        notifInfo[0] = new MBeanNotificationInfo(
            notifTypes, 
            "javax.management.AttributeChangeNotification",
            "Element administrative state change");
        notifInfo[1] = new MBeanNotificationInfo(
            notifTypes, 
            "javax.management.AttributeChangeNotification",
            "Element operational state change");
        notifInfo[2] = new MBeanNotificationInfo(
            notifTypes, 
            "javax.management.AttributeChangeNotification",
            "Element availability state change");
        // Declares the four lifecycle types under one entry with its own notification class name.
        notifInfo[3] = new MBeanNotificationInfo(
            notifTypes_2, 
            "com.sun.cacao.ElementLifecycleNotification",
            "Element lifecycle state change");

        return notifInfo;
    }
}
