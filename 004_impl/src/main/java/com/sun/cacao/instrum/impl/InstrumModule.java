package com.sun.cacao.instrum.impl;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.common.instrum.InstrumDefaultForwarderMBean;
import com.sun.cacao.common.instrum.InstrumForwarderStatsMBean;
import com.sun.cacao.common.instrum.InstrumStatsMBean;
import com.sun.cacao.common.instrum.impl.InstrumConfiguration;
import com.sun.cacao.common.instrum.impl.InstrumForwarderStats;
import com.sun.cacao.common.instrum.impl.InstrumStats;
import com.sun.cacao.container.Container;
import com.sun.cacao.element.AdministrativeStateEnum;
import com.sun.cacao.element.AvailabilityStatusEnum;
import com.sun.cacao.element.OperationalStateEnum;
import com.sun.cacao.instrum.InstrumMBean;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnectorServerMBean;
import javax.management.remote.MBeanServerForwarder;

/**
 * Main class used to globalize the instrum mechanism.
 */
public class InstrumModule extends Module {

    // Static final
    /**
     * Domain where Instrum is located in JMX server.
     */
    public static final String DOMAIN = "com.sun.cacao.Instrum";

    /**
     * Instance name for the JMXMP connector (when trust mode is required).
     */
    public static final String JMXMP_CONNECTOR_INSTANCE_NAME = "jmxmp-insecure";

    /**
     * Instance name for the JMXMP connector (SSL available).
     */
    public static final String SJMXMP_CONNECTOR_INSTANCE_NAME = "jmxmp";

    /**
     * Instance name for the RMI unknown connector.
     */
    public static final String U_RMI_CONNECTOR_INSTANCE_NAME =
            "cacao-rmi-unknown";

    /**
     * Instance name for the RMI well known connector.
     */
    public static final String W_RMI_CONNECTOR_INSTANCE_NAME =
            "cacao-rmi-wellknown";

    /**
     * Domain name for the RMI connectors.
     */
    public static final String RMI_CONNECTORS_DOMAIN_NAME = "com.sun.cacao" +
            ".rmi";

    /**
     * Instance name for the SOAP connector
     */
    public static final String SOAP_CONNECTOR_INSTANCE_NAME =
            "cacao-jmxws-secure";

    /**
     * Domain name for the SOAP connector
     */
    public static final String SOAP_CONNECTOR_DOMAIN_NAME = "com.sun.cacao" +
            ".webservices";

    /**
     * Instance name for the SNMPv3 adaptor.
     */
    public static final String SNMP_ADAPTOR_INSTANCE_NAME =
            null;

    /**
     * Domain name for the SNMPv3 adaptor.
     */
    public static final String SNMP_ADAPTOR_DOMAIN_NAME =
            "com.sun.cacao.snmpv3adaptor";

    /**
     * Domain name for the SNMPv3 stack.
     */
    public static final String SNMP_DOMAIN_NAME =
            "com.sun.cacao.snmpv3adaptor";

    /**
     * Type name for the SNMPv3 adaptor.
     */
    public static final String SNMP_TYPE_NAME = "com.sun.management.comm" +
            ".SnmpAdaptorServerMBean";

    /**
     * The domain name of the command stream adaptor.
     */
    public static final String CSA_DOMAIN_NAME =
            "com.sun.cacao.commandstream";
    /**
     * The type of command stream adaptor mbeans
     */
    public static final String CSA_TYPE_NAME =
            "com.sun.cacao.commandstream.CommandStreamAdaptorMBean";

    /**
     * Instance name for the secure Command stream stats.
     */
    public static final String SECURE_CSA_STATS_INSTANCE_NAME =
            "cacao-csa-secure";

    /**
     *  Cacao module logger
     */
    private static Logger clogger = null;

    /**
     * Instrum logger
     */
    private static Logger iLogger = null;

    // Impl. class members
    /**
     * Instrum MBean reference.
     */
    private ObjectName objectName = null;

    /**
     * Resource Instrumentation MBean implementator.
     */
    private Instrum myimpl = null;

    // look for Container dependencies
    private NotificationFilter dependenciesNotificationFilter = null;

    // JMXMP construct
    /**
     * Patern used to get all the JMX Remote connectors.
     */
    private static final String CONNECTOR_MBEAN_PATTERN = "*:type" +
            "=javax.management.remote.JMXConnectorServerMBean,*";

    /**
     * Map used to record all monitored connectors.
     * This map will be filled with two types of keys:
     * - the connectorServers objectnames which are monitored
     * - the connectorServers objectnames which are not yet monitored
     */
    private Map registeredConnectors = null;

    /**
     * The set of the possible command stream adaptor object names.
     * We cannot monitor the ssl command stream stats
     * before the command stream has been loaded.
     */
    private Set csaPossibleObjectName = null;


    /**
     * For containers/resources only configuration.
     * Statistics related to administrativeState locked.
     */
    private InstrumLifecycleStat locks = null;

    /**
     * For containers/resources only configuration.
     * Statistics related to administrativeState unlocked.
     */
    private InstrumLifecycleStat unlocks = null;

    /**
     * The last level known for the instrum log.
     */
    private Level lastLevelKnown = null;


    /**
     * Create an Instrum module from the deployment descriptor.
     * @param dd deployment descriptor from module.xml
     */
    public InstrumModule(DeploymentDescriptor dd) {
        // The container's dependency filter is kept here because getFilter below returns null;
        // handleNotification uses it to pass dependency notifications to the base class.
        super(dd);
        this.registeredConnectors = new HashMap();
        this.dependenciesNotificationFilter = super.getFilter();
        // Start from the configured default; stopInstrum later saves the runtime level here, so a
        // stop then start keeps a level changed while running.
        this.lastLevelKnown = InstrumConfiguration.getInstrumDefaultLogLevel();
    }

    /**
     * We are not interested from the notifications sent by the container.
     */
    public NotificationFilter getFilter() {
        return null;
    }

    /**
     * Notification handler.
     */
    public void handleNotification(final Notification notification,
            final Object handback) {

        // every instrum object has to react to those events also
        InstrumForwarder fwdr = null;
        ObjectName on = null;

        // Look first at dependencies notifications
        if (this.dependenciesNotificationFilter.isNotificationEnabled(
            notification)) {
            // Dependency notifications reach the base module even when instrumentation is off.
            super.handleNotification(notification, handback);
        }

        // Connector tracking is skipped while inactive; startInstrum sets the flag only after the
        // map and the core forwarders are in place.
        if (!InstrumConfiguration.isInstrumActivated())
            return;
        String t = notification.getType();
        if ((t == MBeanServerNotification.REGISTRATION_NOTIFICATION) ||
                (t == MBeanServerNotification.UNREGISTRATION_NOTIFICATION)) {
            on = ((MBeanServerNotification)notification).getMBeanName();
            // test to see if this objectName represents an
            // already monitored connector
            synchronized (this.registeredConnectors) {
                // Only names already present as keys are handled: the expected connectors from
                // buildExpectedForwarderMap. Other MBeans and connectors are ignored.
                if (this.registeredConnectors.containsKey(on)) {
                    if (t == MBeanServerNotification.UNREGISTRATION_NOTIFICATION) {
                        // destroy associated forwarder
                        this.destroyForwarder(on);
                    } else {
                        // On registration the forwarder is created again. If that fails, the entry
                        // keeps its previous value, and a later registration can retry.
                        fwdr = createAndAttachForwarder(on);
                        if (fwdr != null) {
                            if (iLogger.isLoggable(Level.FINE)) {
                                iLogger.log(Level.FINE,
                                    "new connector monitored: {0}", on);
                            }
                            this.registeredConnectors.put(on, fwdr);
                        } else {
                            if (iLogger.isLoggable(Level.WARNING)) {
                                iLogger.log(Level.WARNING,
                                    "Connector will not be monitored {0}", on);
                            }
                        }
                    }
                }
            }
            // check if the csa stats should be affected
            if (this.csaPossibleObjectName.contains(on)) {
                if (t == MBeanServerNotification.REGISTRATION_NOTIFICATION) {
                    this.registerExternalCsaStats();
                }
                if (t == MBeanServerNotification.UNREGISTRATION_NOTIFICATION) {
                    this.unregisterExternalCsaStats();
                }
            }
        }
    }

    /**
     * Start the instrum module.
     * 1) register instrum MBean
     * 2) get each installed RemoteConnectorServer instance
     * 3) set a notification which will register every new RemoteConnectorServer
     * instance.
     * 4) every new known RemoteConnectorServer will then have its junction
     * replaced by an InstrumForwarder.
     */
    protected void start()
            throws RuntimeException {

        // The loggers are assigned here, not at class load, and handleNotification uses iLogger,
        // so start must run before connector events are handled.
        clogger = Logger.getLogger(
                "com.sun.cacao.instrummodule");
        iLogger = Logger.getLogger(
                InstrumConfiguration.getInstrumLoggerName("module"));
        // power on every 'configuration'
        iLogger.setLevel(null);
        // Activation is read again from the configuration on every start.
        InstrumConfiguration.resetInstrumActiveFlag();
        if (InstrumConfiguration.isInstrumActivated()) {
            startInstrum();
        } else {
            // When inactive, start still returns normally, but the module reports itself as
            // disabled and off line.
            setOperationalState(OperationalStateEnum.DISABLED);
            availabilityStatusSetAdd(AvailabilityStatusEnum.OFF_LINE);
            clogger.fine("cacao instrumentation not activated");
        }
    }

    /**
     * Start main instrum core.
     */
    private void startInstrum() {
        // The map must hold the expected connectors before initCoreForwarders walks it.
        synchronized (this.registeredConnectors) {
            this.buildExpectedForwarderMap();
        }
        // The implementation must exist before initMBeans registers it.
        myimpl = new Instrum();
        this.initMBeans();
        this.initCoreForwarders();
        this.registerExternalStats();
        this.registerExternalCsaStats();
        // Enabled last, so notifications do not touch the connectors until setup is done.
        InstrumConfiguration.activateInstrum(true);
        Logger mainLogger =
                Logger.getLogger("com.sun.cacao.instrum");
        try {
            // A failure here is only logged; instrumentation stays active.
            mainLogger.setLevel(this.lastLevelKnown);
        } catch (Exception e) {
            clogger.log(Level.WARNING,
                    "cannot set the instrum log level :{0}",
                    e.getMessage());
        }
    }

    /**
     * Stop every instrumentation related stuff.
     */
    private void stopInstrum() {
        // Disabled first, so notifications stop changing the map during teardown.
        InstrumConfiguration.activateInstrum(false);
        Logger mainLogger =
                Logger.getLogger(
                "com.sun.cacao.instrum");
        // Saved before forcing OFF, so the next start restores this level and not OFF.
        this.lastLevelKnown = mainLogger.getLevel();
        mainLogger.setLevel(
                Level.OFF);
        // Forwarders are removed before the map is cleared, because removal needs the forwarder
        // values stored in it.
        this.destroyForwarders();
        this.destroyMBeans();
        synchronized (this.registeredConnectors) {
            // This also drops the expected keys; the next start rebuilds them.
            this.registeredConnectors.clear();
        }
        this.unregisterExternalStats();
        this.unregisterExternalCsaStats();
    }

    /**
     * Essential shared data which are not available during the
     * startup phase.
     * Those repetitive calls will produce exceptions during
     * startup phase. Once the container is available they will
     * get a chance to succeed.
     */
    private void registerExternalStats() {
        InstrumStats cStat = null;

        // Register shared statistic if they are available
        // only after the container has been loaded!
        cStat = (InstrumStats)InstrumConfiguration
                .getStatReference(
                "deploys_stats");
        // A null reference means the container stats are not available yet; nothing is registered
        // and no warning is logged.
        if (cStat != null) {
            try {
                Container.getMbs().registerMBean(
                        new StandardMBean(cStat, InstrumStatsMBean.class) {
                        },
                        InstrumConfiguration.getStatObjectName(
                        "deploys_stats"));
            } catch (Exception e) {
                // A failure, such as the name being registered already, is only logged, so start
                // goes on.
                if (iLogger.isLoggable(Level.WARNING)) {
                    iLogger.log(Level.WARNING,
                            "Cannot register container stats (deploys_stats) " +
                            "{0}",
                            e.getMessage());
                }
            }
        }
        cStat = (InstrumStats)InstrumConfiguration
                .getStatReference(
                "undeploys_stats");
        if (cStat != null) {
            try {
                Container.getMbs()
                        .registerMBean(new StandardMBean(cStat,
                        InstrumStatsMBean.class) {
                },
                        InstrumConfiguration.getStatObjectName(
                        "undeploys_stats"));
            } catch (Exception e) {
                if (iLogger.isLoggable(Level.WARNING)) {
                    iLogger.log(Level.WARNING,
                            "Cannot register container stats (undeploys_stats" +
                            ") {0}",
                            e.getMessage());
                }
            }
        }
    }

    /**
     * We can access the ssl command stream stats only if the command stream
     * has been loaded.
     */
    private void registerExternalCsaStats() {
        // This runs at start and again each time the command stream adaptor registers. If the
        // stats are already registered, registerMBean fails and the failure is logged as a
        // warning.
        InstrumForwarderStats csaStat = null;
        csaStat =
                (InstrumForwarderStats)InstrumConfiguration
                .getStatReference(
                SECURE_CSA_STATS_INSTANCE_NAME);
        if (csaStat != null) {
            try {
                Container.getMbs()
                        .registerMBean(new StandardMBean(csaStat,
                        InstrumForwarderStatsMBean.class) {
                },
                        InstrumConfiguration.getForwarderObjectName(
                        SECURE_CSA_STATS_INSTANCE_NAME));
            } catch (Exception e) {
                if (iLogger.isLoggable(Level.WARNING)) {
                    iLogger.log(Level.WARNING,
                            "Cannot register container stats ({0}) :{1}",
                            new Object[] {
                                SECURE_CSA_STATS_INSTANCE_NAME,
                                e.getMessage()
                            });
                }
            }
        } else {
            if (iLogger.isLoggable(Level.FINE)) {
                iLogger.fine("secure CommandStream stats not available yet");
            }
        }
    }

    /**
     * Unregister the container stats MBeans if they are registered,
     * ignoring any failure.
     */
    private void unregisterExternalStats() {
        ObjectName objName = null;
        objName = InstrumConfiguration.getStatObjectName(
                "undeploys_stats");
        // The isRegistered check keeps the normal stop path free of exceptions. Any failure that
        // remains is ignored.
        if ((objName != null) && Container.getMbs().isRegistered(objName)) {
            try {
                Container.getMbs().unregisterMBean(objName);
            } catch (Exception e) {
                // ignores
            }
        }
        objName = InstrumConfiguration.getStatObjectName(
                "deploys_stats");
        if ((objName != null) && Container.getMbs().isRegistered(objName)) {
            try {
                Container.getMbs().unregisterMBean(objName);
            } catch (Exception e) {
                // ignores
            }
        }
    }

    /**
     * Unregister the secure command stream stats MBean if it is registered,
     * ignoring any failure.
     */
    private void unregisterExternalCsaStats() {
        ObjectName objName = null;
        objName = InstrumConfiguration.getForwarderObjectName(
                SECURE_CSA_STATS_INSTANCE_NAME);
        // Called on stop and on adaptor unregistration; it does nothing if the MBean is absent.
        if ((objName != null) && Container.getMbs().isRegistered(objName)) {
            try {
                Container.getMbs().unregisterMBean(objName);
            } catch (Exception e) {
                // ignores
            }
        }
    }

    /**
     * Stop the instrum module.
     */
    protected void stop() {
        stopInstrum();
    }

    /**
     * Fill the forwarder map will all the connectors which will be destroyed
     * by the container.
     * They will identified as registered but will not have any associated
     * forwarder MBean.
     */
    private void buildExpectedForwarderMap() {
        ObjectName on = null;
        ObjectNameFactory factory = null;
        factory = new ObjectNameFactory("com.sun.cacao");
        on = factory.getObjectName(InstrumDefaultForwarderMBean.class,
                                   JMXMP_CONNECTOR_INSTANCE_NAME);
        // A null value means the connector is expected but has no forwarder yet.
        // handleNotification only reacts to names present as keys.
        this.registeredConnectors.put(on, null);
        on = factory.getObjectName(InstrumDefaultForwarderMBean.class,
                                   SJMXMP_CONNECTOR_INSTANCE_NAME);
        this.registeredConnectors.put(on, null);
        factory = new ObjectNameFactory(
                RMI_CONNECTORS_DOMAIN_NAME);
        on = factory.getObjectName(InstrumDefaultForwarderMBean.class,
                                   U_RMI_CONNECTOR_INSTANCE_NAME);
        this.registeredConnectors.put(on, null);
        on = factory.getObjectName(InstrumDefaultForwarderMBean.class,
                                   W_RMI_CONNECTOR_INSTANCE_NAME);
        this.registeredConnectors.put(on, null);
        // An extra expected connector in the RMI domain, with instance "insecure".
        on = factory.getObjectName(InstrumDefaultForwarderMBean.class,
                "insecure");
        this.registeredConnectors.put(on, null);
        // finally add the soap connector
        factory = new ObjectNameFactory(SOAP_CONNECTOR_DOMAIN_NAME);
        on = factory.getObjectName(InstrumDefaultForwarderMBean.class,
                                   SOAP_CONNECTOR_INSTANCE_NAME);
        this.registeredConnectors.put(on, null);

        // fill the secure command stream stats object name
        this.csaPossibleObjectName = new HashSet();
        try {
            // The instance value is quoted in the name. If building it throws, the set stays
            // empty, and the command stream stats are then only tried at start.
            this.csaPossibleObjectName.add(new ObjectName(CSA_DOMAIN_NAME +
                ":" + "type=" + CSA_TYPE_NAME + ",instance=\"" +
                SECURE_CSA_STATS_INSTANCE_NAME + "\""));
        } catch (Exception e) {
            // never thrown
        }
    }

    /**
     * Register the stats object associated to a forwarder
     */
    private ObjectName registerForwarder(final InstrumForwarderStats forwarder,
            String instance) {
        /*
         * The instance part of the object name associated
         * to the Forwarder mbean will be set using the
         * instance name of the associated connector
         */
        ObjectName objName = null;
        try {
            // The stats MBean is named after the connector's instance name. destroyForwarder
            // derives the same name to unregister it.
            objName = InstrumConfiguration
                    .getForwarderObjectName(instance);
            Container.getMbs()
                    .registerMBean(new StandardMBean(forwarder,
                    InstrumForwarderStatsMBean.class) {
            },
                    objName);
        } catch (Exception e) {
            // createAndAttachForwarder catches this. By then the forwarder is already attached, so
            // it is still returned and recorded without a stats MBean.
            throw new RuntimeException("cannot set forwarder for " +
                    instance, e);
        }
        return objName;
    }

    /**
     * Unregister and destroy instrum MBean.
     */
    private void destroyMBeans() {
        // unregister from the mbs
        if (objectName != null) {
            try {
                Container.getMbs().unregisterMBean(objectName);
                // Cleared only after a successful unregister. A failure rethrows before locks and
                // unlocks are finalized, so they are left in place.
                objectName = null;
            } catch (Exception e) {
                clogger.log(Level.WARNING,
                        "caught exception", e);
                throw new RuntimeException(
                        e.getMessage(), e);
            }
        }
        // fini the impl and delete the implementator
        myimpl = null;
        if (locks != null) {
            locks.fini();
            locks = null;
        }
        if (unlocks != null) {
            unlocks.fini();
            unlocks = null;
        }
    }

    /**
     * Registration of the main Instrum MBean and the corresponding
     * administrativeState stats.
     */
    private void initMBeans() {
        // register in container's mbs
        try {
            objectName = InstrumConfiguration.getObjectName(InstrumMBean.class,
                    null);
            Container.getMbs().registerMBean(
                    new StandardMBean(myimpl, InstrumMBean.class) {
                    },
                    objectName);
        } catch (Exception e) {
            clogger.log(Level.WARNING,
                    "caught exception", e);
            // Failing to register the main MBean aborts start. The lifecycle stats below are then
            // never created.
            throw new RuntimeException(
                    e.getMessage(), e);
        }
        locks = new InstrumLifecycleStat(AdministrativeStateEnum.LOCKED);
        locks.init(Container.getMbs(),
                "locks_stats");
        unlocks = new InstrumLifecycleStat(AdministrativeStateEnum.UNLOCKED);
        unlocks.init(Container.getMbs(),
                "unlocks_stats");
    }

    /**
     * Create a forwarder for a connector.
     */
    private InstrumForwarder createAndAttachForwarder(final ObjectName on) {
        String fwdrInstanceName = null;
        InstrumForwarder fwdr = null;
        InstrumForwarderStats fStat = null;
        ObjectNameFactory factory = null;
        try {
            factory = new ObjectNameFactory(on.getDomain());
            // The connector's instance name serves as both the forwarder instance and its type.
            fwdrInstanceName = factory.getInstanceName(on);
            fStat = new InstrumForwarderStats();
            fwdr = this.initForwarder(
                    on.getDomain(), fwdrInstanceName, fwdrInstanceName, fStat);
            // Stats are registered only when the connector was present and got a forwarder.
            if (fwdr != null) {
                registerForwarder(fStat, fwdrInstanceName);
            }
        } catch (Exception e) {
            // error trying to initialize instrum forwarder for this connector
            // log error and continue
            if (iLogger.isLoggable(Level.SEVERE)) {
                // Any failure is logged and the method returns what fwdr holds at that point: null
                // if initForwarder threw.
                iLogger.log(Level.SEVERE, MessageFormat.format(
                        "Error during initialisation of {0}{1}", on,
                        e.getMessage()), e);
            }
        }
        return fwdr;
    }

    /**
     * Creates an InstrumForwarder and registers it to the ConnectorServer.
     * @param domain the domain name
     * @param instance the instanceof the ConnectorServer
     * @param type an identifier for the type of ConnectorServer
     * @param stat the stat object to use in the forwarder
     * @return the Forwarder installed on the ConnectorServer, or null if
     * the connector is not registered
     */
    private InstrumForwarder initForwarder(final String domain,
            final String instance, final String type,
            final InstrumForwarderStats stat) {

        ObjectName connector_objname = null;
        NotificationFilterSupport myFilter = null;
        InstrumForwarder result = null;

        // Built with the same factory and class as the keys in registeredConnectors.
        connector_objname = new ObjectNameFactory(domain)
                .getObjectName(InstrumDefaultForwarderMBean.class, instance);
        /* check if Mbean is registered */
        if (getMbs().isRegistered(connector_objname)) {

            // just register for the 4 events interesting for the Instrum forwarder
            myFilter = new NotificationFilterSupport();
            // Only connection lifecycle notifications reach the forwarder.
            myFilter.enableType(JMXConnectionNotification.OPENED);
            myFilter.enableType(JMXConnectionNotification.CLOSED);
            myFilter.enableType(JMXConnectionNotification.FAILED);
            myFilter.enableType(JMXConnectionNotification.NOTIFS_LOST);

            // Instantiate our Instrum forwarder
            result = new InstrumForwarder(stat, type);

            try {
                final MBeanServer mbs = Container.getMbs();
                // set the Instrum Forwarders with the JMX Connectors

                Object[] params = {
                    result
                };
                // The signature names MBeanServerForwarder, so invoke matches
                // addMBeanServerForwarder(MBeanServerForwarder).
                String[] sign = {
                    MBeanServerForwarder.class.getName()
                };
                // addMBeanServerForwarder
                mbs.invoke(connector_objname, "addMBeanServerForwarder",
                        params, sign);

                // addNotificationListener
                mbs.addNotificationListener(
                        new ObjectNameFactory(domain).getObjectName(
                        JMXConnectorServerMBean.class, instance),
                        result, myFilter, null);
            } catch (Throwable t) {
                // error registering our Instrum forwarder
                throw new RuntimeException("cannot set forwarder for " +
                        instance, t);
            }
        }
        return result;
    }

    /**
     * Install an InstrumForwarder for all the connectors
     * which are known to be available.
     */
    private void initCoreForwarders() {
        Set cKeys = null;
        ObjectName oName = null;
        InstrumForwarder fwdr = null;
        // Only entries without a forwarder are tried. Putting a value for an existing key does not
        // change the HashMap's structure, so the iterator stays valid.
        synchronized (this.registeredConnectors) {
            cKeys = this.registeredConnectors.keySet();
            for (java.util.Iterator i = cKeys.iterator(); i.hasNext();) {
                oName = (ObjectName)i.next();
                fwdr = (InstrumForwarder)this.registeredConnectors.get(oName);
                if (fwdr == null) {
                    fwdr = createAndAttachForwarder(oName);
                    if (fwdr != null) {
                        if (iLogger.isLoggable(Level.FINE)) {
                            iLogger.log(Level.FINE,
                                    "new connector monitored: {0}", oName);
                        }
                        this.registeredConnectors.put(oName, fwdr);
                    } else {
                        if (iLogger.isLoggable(Level.WARNING)) {
                            iLogger.log(Level.WARNING,
                                    "Connector not monitored yet {0}", oName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove a forwarder from a connector with a user provided objectName
     * which should correspond to a valid connector.
     * The removal step is done while the connector is unregistering.
     * If the connector cannot be found during the construction step, it will
     * not be monitored at all.
     * If one wants to monitor a connector which was unregistered, he
     * should reregister the connector, all the forwarders will then
     * be recreated & gathered as expected.
     */
    private void destroyForwarder(final ObjectName on) {
        /**
         * We're in a connector UnregisterNotification case.
         * We can remove its forwarder if any
         */
        String instance = new ObjectNameFactory(on.getDomain())
                .getInstanceName(on);
        // unregister the Instrum-forwarder mbean
        ObjectName objName = InstrumConfiguration.getForwarderObjectName(
                instance);
        try {
            // The stats MBean is unregistered first. A failure here is logged, and detaching the
            // forwarder is still attempted.
            this.getMbs().unregisterMBean(objName);
        } catch (Exception e) {
            if (iLogger.isLoggable(Level.SEVERE)) {
                iLogger.log(Level.SEVERE,
                        "cannot unregister forwarder MBean: {0}",
                        e.getMessage());
            }
        }
        // remove corresponding forwarder from its connector;
        // the forwarder object provided into the forwarders map contains
        // all the informations we need
        InstrumForwarder fwd = (InstrumForwarder)
                this.registeredConnectors.get(on);
        // Callers hold the registeredConnectors lock.
        MBeanServer mbs = Container.getMbs();
        Object[] params = {
            fwd
        };
        String[] sign = {
            MBeanServerForwarder.class.getName()
        };
        try {
            // call removeMBeanServerForwarder method
            mbs.invoke(on, "removeMBeanServerForwarder", params, sign);
            // and stop it listening to the connector's connection notifications
            mbs.removeNotificationListener(on, fwd);
            // put a null value inside the map
            this.registeredConnectors.put(on, null);
            if (iLogger.isLoggable(Level.FINE)) {
                iLogger.log(Level.FINE,
                        "connector removed from monitoring: {0}", on
                        .toString());
            }

        } catch (Exception e) {
            // error trying to remove our Instrum forwarder
            // log error warning and continue
            if (iLogger.isLoggable(Level.WARNING)) {
                iLogger.log(Level.WARNING,
                        "Exception caught while removing forwarder: {0}",
                        e.getMessage());
            }
        }
    }

    /**
     * Remove the forwarders.
     */
    private void destroyForwarders() {
        Set cKeys = null;
        ObjectName oName = null;
        synchronized (this.registeredConnectors) {
            cKeys = this.registeredConnectors.keySet();
            for (java.util.Iterator i = cKeys.iterator(); i.hasNext();) {
                oName = (ObjectName)i.next();
                // unmap every registered connector having
                // a forwarder attached to it
                if (this.registeredConnectors.get(oName) != null) {
                    // destroyForwarder only replaces the value for an existing key, so iteration
                    // is not disturbed.
                    destroyForwarder(oName);
                }
            }
        }
    }
}
