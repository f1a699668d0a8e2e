package com.sun.cacao.container.impl;

import com.sun.cacao.CacaoMBean;
import com.sun.cacao.Dependency;
import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.ModuleLifecycleManagerMBean;
import com.sun.cacao.ModuleManagerMBean;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.ObjectNameFactoryInterface;
import com.sun.cacao.agent.StandardNotificationEmitterMBean;
import com.sun.cacao.agent.auth.AccessControlMBean;
import com.sun.cacao.agent.auth.AssertMechanism;
import com.sun.cacao.agent.auth.UserPrincipal;
import com.sun.cacao.agent.auth.impl.AccessControl;
import com.sun.cacao.agent.impl.JmxAgent;
import com.sun.cacao.agent.trust.CacaoTrustStoreMBean;
import com.sun.cacao.agent.trust.impl.CacaoTrustStore;
import com.sun.cacao.common.instrum.Statistics;
import com.sun.cacao.common.instrum.impl.InstrumConfiguration;
import com.sun.cacao.common.instrum.impl.InstrumStats;
import com.sun.cacao.common.instrum.impl.InstrumTimes;
import com.sun.cacao.common.utils.impl.ContainerUtils;
import com.sun.cacao.container.Container;
import com.sun.cacao.impl.Cacao;
import com.sun.cacao.impl.ModuleLifecycleManager;
import com.sun.cacao.impl.ModuleManager;
import com.sun.cacao.logging.impl.LoggingInit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.IntrospectionException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.security.auth.Subject;
import javax.xml.parsers.FactoryConfigurationError;

import org.xml.sax.SAXException;

/**
 * Cacao <em>private</em> container.
 */
public class ContainerPrivate {
    private static boolean isRunningOnSparc = true;
    private static boolean isContainerRunning64Bits = false;
    private static String SPARC_64 = "sparcv9";
    private static String SPARC = "sparc";
    private static String X64 = "x64";
    private static String X86_64 = "x86_64";
    private static String AMD64 = "amd64";
    private static String J2ME_JVM_MAME = "CVM";

    public static final String VERSION_KEY = "cacao.version";
    public static final String VERSION_SUPPORTED_KEY = "cacao.version.compatibility.list";
    public static final String MBEAN_SRV_DELEGATE_ON = "JMImplementation:type=MBeanServerDelegate";
    public static final String CACAO_MODULES_REGISTERED_DIR = "cacao.modules.registered.dir";
    public static final String CACAO_MODULES_WELLKNOWN_DIR = "cacao.modules.wellknown.dir";
    public static final String USE_J2ME = "use.j2me";
    public static final String MICRO_AGENT = "micro.agent";
    public static final String PROCESS_USERNAME = "process.username";
    public static final String CACAO_ETC_DIR_KEY = "com.sun.cacao.etc.dir";
    public static final String CACAO_LIB_DIR = "cacao.lib.dir";
    public static final String CACAO_INSTALL_RT_BASE_DIR = "cacao.install.rt.base.dir";
    public static final String CACAO_INSTALL_ETC_BASE_DIR = "cacao.install.etc.base.dir";
    public static final String CACAO_RUN_DIR_KEY = "com.sun.cacao.run.dir";
    public static final String SUEXEC_PATH_PROPERTY = "suexec.path";
    public static final String AUDIT_ENABLED_PROPERTY = "audit.enabled";
    public static final String AUDIT_READS_PROPERTY = "audit.reads";
    public static final String AUDIT_DAEMON_PROPERTY = "audit.daemon";
    public static final String JMXMP_CONNECTOR_PORT = "com.sun.cacao.jmxmp.connector.port";
    public static final String SNMP_ADAPTOR_PORT = "com.sun.cacao.snmp.adaptor.port";
    public static final String SNMP_TRAP_PORT = "com.sun.cacao.snmp.adaptor.trap.port";
    public static final String COMMANDSTREAM_ADAPTOR_PORT = "com.sun.cacao.commandstream.adaptor.port";
    public static final String WEBSERVER_PORT_KEY = "com.sun.cacao.webserver.port";
    public static final String WEBSERVER_MAX_IDLE_TIME_KEY = "com.sun.cacao.webserver.max.idle.time";
    public static final String WEBSERVER_LOWRES_MAX_IDLE_TIME_KEY = "com.sun.cacao.webserver.lowres.idle.time";
    public static final String WEBSERVER_MIN_THREADS_KEY = "com.sun.cacao.webserver.min.threads";
    public static final String WEBSERVER_MAX_THREADS_KEY = "com.sun.cacao.webserver.max.threads";
    public static final String WEBSERVER_REQUEST_TIMEOUT_KEY = "com.sun.cacao.webserver.request.timeout";
    public static final String EXCLUDED_CIPHER_SUITES_KEY = "com.sun.cacao.excluded.cipher.suites";
    public static final String TLS_SERVER_VERSION_KEY = "com.sun.cacao.tls.server.version";
    public static final String TLS_SERVER_VERSION_BACKUP_KEY = "com.sun.cacao.tls.server.version.backup";
    public static final String TLS_SUPPORTED_PROTOCOLS_KEY = "com.sun.cacao.tls.supported.protocols";
    public static final String RMI_REGISTRY_PORT_KEY = "com.sun.cacao.rmi.registry.port";
    public static final String CACAO_INSTANCE_NAME = "cacao.instance.name";
    public static final String WATCHDOG_HEARTBEAT_TIMEOUT_KEY = "watchdog.heartbeat.timeout";
    public static final String WATCHDOG_PROBE_FREQ_KEY = "watchdog.probe.frequency";
    public static final String CACAO_DEFAULT_INSTANCE_NAME = "default";
    
    static {
        /*
         * Remove the Solaris PKCS#11 provider unless the java property
         * cacao.pkcs11workaround.disable is set to true.
         */
        String noworkaround = System.getProperty("cacao.pkcs11workaround.disable");
        // Boolean.valueOf is true only for "true", in any case. When the property is unset or
        // holds anything else, the provider is removed. This happens in the static initializer,
        // before any other code of this class runs.
        if (!Boolean.valueOf(noworkaround)) {
            Security.removeProvider("SunPKCS11-Solaris");
        }
        // Both the 32- and the 64-bit SPARC names count. The flag only chooses between the two
        // 64-bit directory suffixes.
        isRunningOnSparc = SPARC.equals(System.getProperty("os.arch"))||
        SPARC_64.equals(System.getProperty("os.arch"));
        
        // On the CVM VM (name compared ignoring case) the 64-bit flag is never set, so
        // getArchPathSuffix returns the empty suffix.
        if (! J2ME_JVM_MAME.equalsIgnoreCase(System.getProperty("java.vm.name"))) {
            // data model property first, then fall back on the architecture name
            String data_model = System.getProperty("sun.arch.data.model");
            // When sun.arch.data.model is present it decides alone: any value other than "64"
            // means 32 bits, whatever os.arch says.
            if (data_model != null && data_model.length() > 0) {
                if ("64".equals(data_model)) {
                    isContainerRunning64Bits = true;
                }
            } else {
                String osArch = System.getProperty("os.arch");
                // X64 is not in this list; it is only the directory name returned for 64-bit
                // non-SPARC.
                if (X86_64.equals(osArch) || AMD64.equals(osArch) || SPARC_64.equals(osArch)) {
                    isContainerRunning64Bits = true;
                }
            }
        }
    }
    
    private static Logger logger = Logger.getLogger(
        "com.sun.cacao.container.impl");
    
    /**
     * The domain name for all cacao MBeans.
     */
    public final static String CONTAINER_DOMAIN_NAME = "com.sun.cacao";
    
    /**
     * New cacao version 1.0
     */
    public final static String VERSION_1_0 = "1.0";
    
    /**
     * New cacao version 1.1
     */
    public final static String VERSION_1_1 = "1.1";
    
    /**
     * New cacao version 2.0
     */
    public final static String VERSION_2_0 = "2.0";
    
    /**
     * Name of cacao compatibility layer module.
     */
    private final static String COMPATIBILITY_MODULE_NAME =
        "com.sun.cacao.compatibility1.0";
    
    /**
     * Key in a module's .properties file naming the directory used for its canonical path.
     */
    private static String CANONICAL_PATH_KEY = "canonicalPath";
    
    /**
     * Only ever set to true, by the shutdown path. main() and the shutdown hook read it.
     */
    private static boolean isShuttingDown = false;
    
    private static boolean isAborting = false;
    
    /**
     * True unless main() clears it. It chooses between throwing and System.exit when the start
     * fails.
     */
    private static boolean isEmbeddedInstance = true;
    
    /**
     * The Cacao's MBean.
     */
    private static Cacao cacaoMBean = null;
    
    private static String version = null;
    
    private static final String DEFAULT_VERSION_MSG =
        "Unknown - see package version";
    
    private static CacaoConfiguration configuration = null;
    
    private static Object configurationLock = new Object();
    
    /**
     * Container main thread is waiting on mainThreadLock. 
     * Other threads are using mainThreadLock to notify or wait on this event.
     */
    private final static Object mainThreadLock = new Object();
    
    // descriptors of the started modules
    private static List started = 
        Collections.synchronizedList(new ArrayList());
    
    // module information keyed by module name
    private static Map name2ModuleInformation =
        Collections.synchronizedMap(new HashMap());
    
    /**
     * Null when no parser factory could be loaded; module scanning is then skipped.
     */
    private static Parser parser;
    
    /**
     * A set of String that contains the supported version.
     */
    private static Set supportedVersions;
    
    /**
     * Number of deploy operations
     */
    private static InstrumStats deploys = null;
    
    /**
     * Number of undeploy operations
     */
    private static InstrumStats undeploys = null;
    
    /**
     * Module name mapped to the nanoseconds of its last deploy or undeploy, in first-insertion
     * order, for getDeployStats.
     */
    private static Map deployStats = new LinkedHashMap();
    private static Map undeployStats = new LinkedHashMap();
    
    /**
     * Duration time of the Cacao.start() invocation in nanoseconds.
     */
    private static long startDurationTime = 0;
    
    /*
     * Property to choose jdmk builder for mbeanserver
     */
    private final static String MBEAN_SERVER_PROPERTY_KEY =
        "javax.management.builder.initial";
    
    private final static String JDMK_MBEAN_SERVER =
        "com.sun.jdmk.JdmkMBeanServerBuilder";
    
    /**
     * True until internalStart runs. While it is true, the process user name is not checked for a
     * UID.
     */
    private static boolean inUnitTest = true;
    
    /**
     * This is a Subject representing the Java Container. It is used to run
     * code in a security context with all needed privileges. This is set in
     * the start() method and not changed after.
     */
    private static javax.security.auth.Subject containerSubject = null;
    
    /**
     * absolute path to cacao native library directory Should contain
     * libcacao_cacao.so
     */
    private static String cacaoLibraryDirectory = null;
    
    private static ObjectNameFactoryInterface objectNameFactory = null;
    
    /**
     * Cache of Container MBeanServer
     */
    private static MBeanServer mbs = null;
    
    //
    // cached container process user name and UID so we do not call
    // getpwnam or getpwuid very often
    // 
    private static int containerProcessUid = -1;
    
    /**
     * Null means not yet resolved.
     */
    private static String containerProcessUserName = null;
    
    /*
     * 
     * Public API 
     * 
     */
    
    /**
     * Returns the default Cacao configuration.
     * @return the default Cacao configuration
     */
    public static CacaoConfiguration getDefaultCacaoConfiguration() {
        synchronized (configurationLock) {
            // Same lazy creation as in getProperty, but here a load failure propagates to the
            // caller.
            if (configuration == null) {
                configuration = new RelocatableCacaoConfiguration();
            }
        }
        
        return configuration;
    }
    
    /**
     * True if the cacao container is jdmk unit testing framework.
     * 
     * @return true if running in unit test framework
     */
    public static boolean isInUnitTest() {
        return inUnitTest;
    }
    
    /**
     * Check if we are in embedded instance
     * @return true if embedded
     */
    public static boolean isEmbeddedInstance() {
        return isEmbeddedInstance;
    }
    
    /**
     * Container Subject pointer.
     * @return the Container subject, or null if not yet running.
     */
    public static Subject getContainerSubject() {
        return containerSubject;
    }
    
    /**
     * Returns the value of the property whose name is <code>propertyName</code>
     * from the cacao configuration (property file). If the property name is
     * not defined, this method returns null.
     *
     * @param propertyName the name of the property whose value should be
     *        retrieved
     *
     * @return the value of the property whose name is <code>propertyName</code>
     *         from the cacao configuration or null if the property is not
     *         defined
     */
    public static String getProperty(String propertyName) {
        synchronized (configurationLock) {
            // The default configuration is loaded on first use. On failure null is returned and
            // configuration stays null, so the next call tries again.
            if (configuration == null) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Calling getProperties using default");
                }
                try {
                    configuration = new RelocatableCacaoConfiguration();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("default properties not found");
                    }
                    return null;
                }
            }
        }
        
        return configuration.getProperty(propertyName);
    }
    
    /**
     * @param propertyName the name of the property whose value should be
     *        retrieved
     * @param defaultVal the value to return if <code>propertyName</code>
     *        is not defined in the cacao configuration
     *
     * @return the value of the property whose name is <code>propertyName</code>
     *         from the cacao configuration or <code>defaultVal</code> if the
     *         property is not defined
     */
    public static String getProperty(String propertyName, String defaultVal) {
        String result = getProperty(propertyName);
        
        if (result == null) {
            return defaultVal;
        } else {
            return result;
        }
    }
    
    /**
     * Start the Cacao container Initialize the different managers, read
     * configuration.
     *
     * @param properties the properties to use to start and configure Cacao.
     * @param password the password used to encrypt the certificate keystore
     * @throws IllegalArgumentException see {{MBeanServer.createMBeanServer}}
     * @throws IntrospectionException see{{MBeanServer.createMBeanServer}}
     * @throws Exception raised by Parser
     *
     * @deprecated
     */
    public static synchronized void start(File properties, String password)
            throws IllegalArgumentException, IntrospectionException, Exception {
        
        logger.fine("Use of deprecated Container.start() API in Cacao");
        // The system property holds the absolute path of the properties file and is set before the
        // file is loaded.
        System.setProperty("cacao.properties", properties.getAbsolutePath());
        configuration = new RelocatableCacaoConfiguration(properties);
        internalStart(password);
    }
    
    /**
     * Start the Container. Make the initialization The initialization
     * reads all configuration cacao.config.dir is the directory where
     * the cacao.properties file resides
     *   and where the cacao default certificate is stored.
     * 
     * @param cacaoConfigDir path to the cacao config directory. If null
     *                       the default configuration is used.
     * @param password the keystore protection
     * @throws Exception when cacao cannot be started
     * @throws IntrospectionException the initial mbean server is not jdmk's
     *         mbean server
     * @throws IllegalArgumentException missing argument
     */
    public static synchronized void start(
            String cacaoConfigDir,
            String password)
            throws IllegalArgumentException, IntrospectionException, Exception {
        
        // A non-null MBean server means the container is running; a second start is refused before
        // any state changes.
        if (getMbs() != null) {
            throw new Exception("Cacao is already running");
        }
        
        if (password == null) {
            throw new IllegalArgumentException(
                    "Password must be different from null");
        }
        
        // An existing configuration is reloaded in place; otherwise one is created. The
        // cacao.config.dir system property is set only after a successful load, and any load
        // failure becomes an IllegalArgumentException naming the directory.
        if (cacaoConfigDir != null) {
            try {
                synchronized (configurationLock) {
                    if (configuration == null) {
                        configuration = new RelocatableCacaoConfiguration(
                                cacaoConfigDir);
                    } else {
                        configuration.reLoadProperties(cacaoConfigDir);
                    }
                }
                System.setProperty("cacao.config.dir",
                        cacaoConfigDir);
            } catch (Exception e) {
                logger.log(Level.FINE,
                        "Exception when loading configuration dir",
                        e);
                throw new java.lang.IllegalArgumentException(
                        "Cannot load configuration from :" +
                        cacaoConfigDir);
            }
        } else {
            try {
                configuration = new RelocatableCacaoConfiguration();
            } catch (Exception e) {
                // Embedded callers get an exception. Standalone runs, where main() has cleared
                // isEmbeddedInstance, exit with status 1.
                if (isEmbeddedInstance) {
                    // in embedded case we don't have system.exit
                    logger.log(Level.FINE, 
                            "Caught exception initializing properties file",
                            e);
                    throw new java.lang.IllegalArgumentException(
                            "Cannot load properties file");
                } else {
                    System.err.println("Unable to load default properties");
                    ContainerUtils.printContainerStatus(1);
                    System.exit(1);
                }
            }
        }
        internalStart(password);
    }
    
     
    /**
     * Start the Container. Make the initialization The initialization
     * from the given configuration.
     * 
     * @param conf the cacao configuration for this container
     * @param password the keystore protection
     * @throws Exception when cacao cannot be started
     * @throws IntrospectionException the initial mbean server is not jdmk's
     *         mbean server
     * @throws IllegalArgumentException missing argument
     */
    public static synchronized void start(
            CacaoConfiguration conf,
            String password)
            throws IllegalArgumentException, IntrospectionException, Exception {
        
        if (getMbs() != null) {
            throw new Exception("Cacao is already running");
        }
        
        if (conf== null) {
            throw new IllegalArgumentException(
                    "Configuration must be different from null");
        }
        
        if (password == null) {
            throw new IllegalArgumentException(
                    "Password must be different from null");
        }
        
        // Set under configurationLock so that the lazy creation in getProperty does not overwrite
        // it.
        synchronized (configurationLock) {
            configuration = conf;
        }
        internalStart(password);
    }
    
    
    /**
     * This method is not synchronized (do not use with asynchronous
     * start*(...) and stop() calls).
     * 
     * @param password the keystore protection
     * @throws IllegalArgumentException
     * @throws IntrospectionException
     * @throws Exception
     */
    private static void internalStart(String password) throws IllegalArgumentException, IntrospectionException,
    Exception {
        // This must become false before getContainerProcessUserName runs below, because only then
        // is the configured user name checked for a real UID.
        inUnitTest = false;
        /*
         * This property must be set before any MBeanServer instantiation
         * or the default mbeanserver is not jdmk.
         */
        System.setProperty(MBEAN_SERVER_PROPERTY_KEY, JDMK_MBEAN_SERVER);
        /*
         * simple Cacao start check
         */
        String jmxmpPort =
                getProperty(JMXMP_CONNECTOR_PORT);
        /*
         * even if jmxmp port is set to 0 : it should be started dynamically
         */
        if ((jmxmpPort == null) || jmxmpPort.equals("")
        || jmxmpPort.equals("-1")) {
            // Only null, empty and "-1" stop the start here. There is no numeric check, so any
            // other text is passed on to the connector.
            throw new Exception("JMXMP port invalid value [" + jmxmpPort + "]");
        }
        
        LoggingInit.init();
        
        /*
         * If Using a port dynamically assigned, display a warning in
         * network-bind-address was not set to an address that is LoopBack
         * interfaces only (127.0.0.0/8 for example) as remote client may not
         * be able to reach cacao.
         */
        InetAddress networkBindAddress = InetAddress.getByName(
            Container.getNetworkBindAddress());
        // A port of "0" with a loopback bind address logs nothing. Any non-loopback address gets
        // the warning. An unresolvable bind address has already thrown from getByName and aborted
        // the start.
        if (jmxmpPort.equals("0") && !networkBindAddress.isLoopbackAddress()) {
            logger.warning(
                "Dynamic port set with non loopback network-bind-address, " +
                "remote container clients may not be able to reach it.");
        }
        
        /*
         * Initialize parser now; if it cannot be loaded the container still
         * starts but no module is deployed.
         */
        try {
            // parser stays null on failure, and registerModules then returns at once.
            parser = new Parser();
        } catch (FactoryConfigurationError pce) {
            logger.severe(
                "No module could be loaded (deployment parser " +
                "cannot be loaded).");
        }
        
        logger.log(
                Level.INFO,
                "Cacao properties : {0}",
                configuration.toString());
        
        LoggingInit.initInstrumLogging();
        
        // Start duration time of the Cacao.start()
        startDurationTime = InstrumTimes.getNsTime();
        
        // Both must exist before init(): createContainerMBeans publishes them, and every deploy
        // and undeploy updates them.
        deploys = new InstrumStats();
        undeploys = new InstrumStats();
        
        try {
            String libfile = System.mapLibraryName("cacao_cacao");
            String libDir = getCacaoLibraryDir();
            // The file name comes from System.mapLibraryName (libcacao_cacao.so on Unix-like
            // systems) inside the architecture directory. A load failure is logged and rethrown,
            // so the start ends before any MBean server exists.
            Runtime.getRuntime().load(new File(
                    libDir, libfile).getAbsolutePath());
        } catch (java.lang.UnsatisfiedLinkError ule) { 
            logger.log(Level.WARNING,
                    "Unable to load cacao native runtime library {0}",
                    ule.toString());
            throw ule;
        }
        try {
            // A failure here costs only syslog output; the start goes on.
            LoggingInit.addSyslogHandler();
        } catch (Exception e) {
            // no syslog handler: only syslog logging is lost
            logger.log(Level.WARNING, "Unable to start Cacao syslogging");
        }
        
        logger.log(Level.INFO, "Cacao starting... version: {0}", getVersion());
        logger.log(Level.INFO, 
            "Java version {0} vendor {1} OS: {2} arch: {3}",
            new Object[] {
                System.getProperty("java.version"),
                System.getProperty("java.vendor"),
                System.getProperty("os.name"),
                System.getProperty("os.arch")
            });

        // The password reaches AssertMechanism before the container subject is built from the
        // process user name. A user name without a valid UID throws here, and the start fails.
        AssertMechanism.setPassword(password);
        containerSubject =
            AssertMechanism.createSubject(getContainerProcessUserName(), true);
        
        ThreadGroup cacaoThreadGroup = null;
            
        // Any Throwable, a missing class included, falls back to CacaoThreadGroup. The chosen
        // group hosts the starter thread, so threads it creates join that group by default.
        try {
            // The Java 5 handler is loaded by reflection
            Class java5Handler = Class.forName(
                    "com.sun.cacao.container.j5core.impl.Java5UncaughtExceptionHandler");

            Method init = java5Handler.getMethod("init");
            init.invoke(null);
            cacaoThreadGroup = Thread.currentThread().getThreadGroup();

            logger.finer("Initialized Java 5 default thread UncaughtExceptionHandler");
        } catch (Throwable e) {
            logger.finer("Falling back on ThreadGroup UncaughtExceptionHandler");
            cacaoThreadGroup = new CacaoThreadGroup("Cacao");
        }

        // The container is initialized in a separate thread running as
        // the container subject.
        final Throwable[] initFailure = new Throwable[1];
        Thread containerThread = new Thread(
            cacaoThreadGroup,
              new Runnable() {
                public void run() {
                    try {
                        // Exceptions from init() are logged here and thrown again by start().
                        Subject.doAs(
                            containerSubject,
                            new PrivilegedExceptionAction() {
                                public Object run() throws Exception {
                                    init();
                                    return null;
                              }
                        });
                    } catch (Throwable e) {
                        logger.log(Level.WARNING, "Unexpected exception ", e);
                        initFailure[0] = (e instanceof PrivilegedActionException)
                            ? e.getCause() : e;
                    }
                }
            },
          "cacao-starter");
        // start() blocks on the join until init() has finished on the starter thread.
        containerThread.start();
    
        // wait for the initialization to complete
        containerThread.join();
        if (initFailure[0] != null) {
            throw new Exception(initFailure[0].getMessage(), initFailure[0]);
        }
    }
    
    /**
     * Stop the container and kill cacao
     */
    private static void internalStop() {
        
        // A container that is not running is left alone, which makes a repeated stop() do nothing
        // and leaves isShuttingDown unchanged.
        if (getMbs() == null) return;

        try {

            Subject.doAs(
                containerSubject,
                new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        stopModulesAndConnectors();

                        Statistics.getInstance().stop(mbs);

                        // Unregister container mbeans
                        ObjectNameFactoryInterface factory = getCacaoObjectNameFactory();
                        try {
                            // These four names must match those registered in
                            // createContainerMBeans. The first failure skips the remaining ones.
                            mbs.unregisterMBean(factory.getObjectName(CacaoMBean.class, null));
                            mbs.unregisterMBean(
                                    factory.getObjectName(AccessControlMBean.class, null));
                            mbs.unregisterMBean(
                                    factory.getObjectName(
                                            ModuleLifecycleManagerMBean.class, null));
                            mbs.unregisterMBean(
                                    factory.getObjectName(
                                            CacaoTrustStoreMBean.class, null));
                        } catch (Exception e) {
                            logger
                                    .log(Level.WARNING,
                                            "Should never fail to unregister cacao's MBeans",
                                            e);
                        }

                        JmxAgent.cleanMBeanServer();
                        return null;
                    }
                });
        } catch (PrivilegedActionException e) {
            // we ignore it as internalStop is careful never to throw exception !
        }
        
        logger.info("Cacao daemon stopped");
        // mbs is cleared only after cleanup, and start() refuses to run while it is set.
        // unlockMainThread then releases main(), which exits.
        mbs = null;
        unlockMainThread();
    }

    /**
     * Stop the Container and Cacao
     */
    public static synchronized void stop() {
        internalStop();
    }
    
    /**
     * Returns the cacao native library directory, built from the
     * cacao.lib.dir property and the architecture suffix.
     *
     * @return the default cacao native library (dynlib) path
     */
    public static String getCacaoLibraryDir() {
        // The first result is cached for the life of the process. main() computes it before
        // start(), from the configuration loaded at that moment, and a later configuration does
        // not change it.
        if (cacaoLibraryDirectory != null) {
            return cacaoLibraryDirectory;
        }
        
        // "cacao.lib.dir" is the same key as CACAO_LIB_DIR.
        File libdir = new File(getProperty("cacao.lib.dir"), getArchPathSuffix());
        cacaoLibraryDirectory = libdir.getAbsolutePath();
        return cacaoLibraryDirectory;
    }
    
    public static boolean is64bits() {
        return isContainerRunning64Bits;
    }
    
    public static String getArchPathSuffix() {
        // A 64-bit amd64 VM gives "x64", a 64-bit sparc or sparcv9 VM gives "sparcv9", and any
        // 32-bit VM gives "", which leaves the library directory at cacao.lib.dir itself.
        if (is64bits()) {
            if (isRunningOnSparc) {
                return SPARC_64;
            } else {
                return X64;
            }
        } else {
            return "";
        }
    }

    private static void printUsage() {
        System.err.println("Container should be called with no arguments,\n" +
            "setting cacao.config.dir to point to config directory");
    }
    
    /**
     * @param args must be empty
     */
    public static void main(String args[]) {
        
        try {
            // The hook is registered first, so every later exit, the usage and password errors
            // included, runs through it. Failure to register is not fatal.
            Runtime.getRuntime().addShutdownHook(
                    new ShutdownHook());
        } catch (Exception ex) {
            System.err.println("Cannot add shutdown hook");
        }
        String password = null;
        
        if (args.length != 0) {
            printUsage();
            System.exit(1);
        }
        
        // Compute and cache the native library directory early on
        getCacaoLibraryDir();

        String passwordFile = System.getProperty("com.sun.cacao.ssl.keystore.password.file");
        try {
            if (passwordFile != null && passwordFile.length() > 0) {
                logger.log(Level.FINEST, "reading secret password from {0}",
                    passwordFile);
                InputStream is = null;
                try {
                    is = new FileInputStream(passwordFile);
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);
                    // Only the first line of the file is used. An empty file yields null, which
                    // start() rejects with IllegalArgumentException, ending in exit 1. Closing the
                    // FileInputStream releases the file that the readers wrap.
                    password = br.readLine();
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } else {
                // Without the property, the first line of stdin is read; "stdin" only names the
                // source in the error message.
                passwordFile = "stdin";
                InputStreamReader isr = new InputStreamReader(System.in);
                BufferedReader br = new BufferedReader(isr);
                password = br.readLine();
            }
        } catch (IOException e) {
            String error = "Unable to read secret from " + passwordFile;
            logger.log(Level.SEVERE, error, e);
            System.err.println(error);
            ContainerUtils.printContainerStatus(1);
            System.exit(1);
        }
        
        try {
            // Set before start() so that a failure to load the default configuration exits the
            // process instead of throwing.
            isEmbeddedInstance = false;
            // the default configuration is used
            start((String) null, password);
        } catch (Exception e) {
            System.err.println("Unable to start cacao error " + e.getMessage());
            ContainerUtils.printContainerStatus(1);
            System.exit(1);
        }
        synchronized (mainThreadLock) {
            // The flag and this wait share mainThreadLock with the stop path. A stop that finished
            // before this point is therefore not missed: main goes straight to exit instead of
            // waiting for a notify that has already passed.
            if (!isShuttingDown) {
                logger.finest("main thread waiting for other threads to finish.");
                try {
                    mainThreadLock.wait();
                } catch (InterruptedException ex) {
                    logger.log(Level.SEVERE,
                            "Main thread of cacao has been interrupted", ex);
                    System.exit(1);
                }
            }
        }
        System.exit(0);
    }
    
    /**
     * Release the main thread of Cacao.
     */
    private static void unlockMainThread() {
        synchronized (mainThreadLock) {
            // The only waiter is main(). In embedded use nobody waits, and the notify has no
            // effect.
            mainThreadLock.notify();
        }
        logger.log(Level.FINEST, "Release lock on main thread.");
    }
    
    /**
     * Get the ObjectNameFactory used by the Cacao.
     *
     * @return ObjectNameFactoryInterface the object name factory used by the
     *         Cacao.
     */
    public static ObjectNameFactoryInterface getCacaoObjectNameFactory() {
        if (objectNameFactory == null) {
            objectNameFactory = new ObjectNameFactory(CONTAINER_DOMAIN_NAME);
        }
        
        return objectNameFactory;
    }
    
    // Creates the MBean server, registers the container MBeans and modules
    // and starts the connectors.
    private static void init() throws IntrospectionException, Exception {
        /*
         * Create the MBeanServer
         */
        mbs = JmxAgent.createMBeanServer();
        /*
         * Display version
         */
        try {
            // A failure to read the delegate attributes is logged at INFO and does not stop init.
            ObjectName mbsdON =
                new ObjectName("JMImplementation:type=MBeanServerDelegate");
            StringBuffer sb = new StringBuffer("JMX version ");
            sb.append((String)(String)mbs.getAttribute(mbsdON,
                "SpecificationVersion"));
            sb.append(" vendor ");
            sb.append((String)(String)mbs.getAttribute(mbsdON,
                "SpecificationVendor"));
            
            logger.info(sb.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "ERROR while retrieving JMX versionning information {0}",
                    e.toString());
        }
        
        try {
            logger.info("JDMK version 5.1-b34.5 vendor Oracle Corporation");
        } catch (Exception e) {
            // ignore
        }
        
        /*
         * Register Cacao, access control and the module lifecycle manager
         * MBeans.
         */
        cacaoMBean = new Cacao();
        // Container MBeans and stat references come before the adaptors and the modules, which may
        // use them.
        createContainerMBeans();
        
        /*
         * Settings the sun JSSE security provider
         */
        try {
            Security
                    .addProvider((Provider) Class.forName(
                            "com.sun.net.ssl.internal.ssl.Provider")
                            .newInstance());
        } catch (Exception e) {
            logger.log(Level.FINE, "Failed to load Sun security provider ",
                    e);
        }

        /*
         * Register the connectors and protocol adaptors MBeans.
         */
        JmxAgent.registerAdaptorsAndConnectors();
        
        // Modules are deployed after the adaptors are registered but before they are started, so
        // remote clients connect only once the startup modules are in place.
        registerModules();
        
        /*
         * Start the JMX Agent: start the connectors & protocol adaptors.
         */
        if (JmxAgent.startAdaptorsAndConnectors() == false) {
            // When the connectors fail to start, the container is stopped. In embedded use the
            // exception is thrown by start(); standalone runs print the status and exit.
            String error =
                    "Initialization failure : cannot start JMXMP";
            logger.severe(error);
            // error during initialization : leave
            internalStop();
            if (isEmbeddedInstance) {
                ContainerUtils.printContainerStatus(1);
                throw new Exception("JMXMP connector activation failure");
            } else {
                System.err.println(error);
                ContainerUtils.printContainerStatus(1);
                System.exit(1);
            }
        }
        
        /*
         * Send lifecycle notitfication STARTED
         */
        cacaoMBean.sendLifecycleNotification(
            "com.sun.cacao.lifecycle.started");
        
        logger.info("Cacao Initialization completed");
        // reach here, we are running
        ContainerUtils.printContainerStatus(0);
        // startDurationTime held the start timestamp taken in internalStart and now becomes the
        // elapsed nanoseconds. If init stops before this line, the raw timestamp remains.
        startDurationTime = InstrumTimes.getNsTime() - startDurationTime;
    }
    
    /**
     * Return the started modules list.
     *
     * @return List the started modules list.
     */
    public static List getStarted() {
        return started;
    }
    
    /**
     * Reads deployment descriptors from the registered and well-known directories, keeps one
     * descriptor per name, and deploys container modules before user modules. It needs mbs and the
     * stats objects to exist already.
     */
    public static void registerModules() {
        if (parser == null) return;  // no parser : nothing to do

        // Look into registered and well known directories for
        // deployment descriptors.
        String rc_dirpath = getProperty(CACAO_MODULES_REGISTERED_DIR);
        if (rc_dirpath == null) {
            logger.warning(
                "Unable to find Cacao module directory path : " +
                CACAO_MODULES_REGISTERED_DIR);
        }
        logger.log(Level.FINE, "rcdir: {0}", rc_dirpath);
        
        String wk_dirpath = getProperty(CACAO_MODULES_WELLKNOWN_DIR);
        if (wk_dirpath == null) {
            logger.warning(
                "Unable to find Cacao module directory path : " +
                CACAO_MODULES_WELLKNOWN_DIR);
        }
        
        File rc_dir = (rc_dirpath == null) ? null : new File(rc_dirpath);
        File wk_dir = (wk_dirpath == null) ? null : new File(wk_dirpath);
        
        // list() returns null for a missing or unreadable directory; that case becomes an empty
        // list.
        String[] rc_list = (rc_dir == null) ? null : rc_dir.list();
        if (rc_list == null) {
            rc_list = new String[] {};
        }
        String[] wk_list = (wk_dir == null) ? null : wk_dir.list();
        if (wk_list == null) {
            wk_list = new String[] {};
        }
        
        ArrayList a_list = new ArrayList();
        
        // Entries of the registered directory are read before those of the well-known one, and
        // File.list gives no fixed order within a directory. Together these decide which
        // descriptor is already kept when a name turns up again.
        for (int i=0;i< rc_list.length;i++) {
            a_list.add(rc_dirpath + File.separator + rc_list[i]);
        }
        
        for (int j=0;j< wk_list.length;j++) {
            a_list.add( wk_dirpath +
                    File.separator +
                    wk_list[j] );
        }
        String[] list = (String[]) a_list.toArray(
            new String[a_list.size()]);
        
        if (list == null) {
            list = new String[] {};
        }
        
        // Two types of modules : cacao's modules which have the name prefix
        // com.sun.cacao., and other 3rd party modules.
        // The cacao ones are started first.
        Map notStartedCacaoModules = new HashMap();
        Map notStartedUserModules = new HashMap();
        
        Map duplicateDescriptors = new HashMap();
        
        for (int i = 0; i < list.length; i++) {
            try {
                String curFilePath = list[i]; // directory/file.xml
                // Only names that end exactly in ".xml", case-sensitive, are parsed; every other
                // entry is skipped.
                if (curFilePath.endsWith(".xml")) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST,
                                "Deployment descriptor file name: {0}", 
                                curFilePath);
                    }
                    DeploymentDescriptor descriptor =
                            parser.getDeploymentDescriptor(curFilePath);
                    // Test if we already have a descriptor with the same name;
                    // if there is, only one of them is kept, chosen by
                    // comparing their versions.
                    if (notStartedCacaoModules.containsKey(descriptor.getName())) {
                        DeploymentDescriptor duplicate = 
                            (DeploymentDescriptor) notStartedCacaoModules
                            .get(descriptor.getName());
                        // A module of this name is already kept. When compareVersion(kept, new) is
                        // zero or less, the new descriptor is dropped and the kept version is
                        // recorded for the log. Otherwise the kept one is removed, the new one
                        // goes on, and its version is recorded. Descriptors ignored at startup
                        // never enter these maps, so they take no part in this choice.
                        if (ContainerUtils.compareVersion(
                                duplicate.getVersion(), 
                                descriptor.getVersion()) <= 0) {
                            duplicateDescriptors.put(
                                    descriptor.getName(),
                                    duplicate.getVersion());
                            continue;
                        } else {
                            notStartedCacaoModules
                            .remove(descriptor.getName());
                            duplicateDescriptors.put(
                                    descriptor.getName(),
                                    descriptor.getVersion());
                        }
                    } else if (notStartedUserModules.
                            containsKey(descriptor.getName())) {
                        DeploymentDescriptor duplicate = 
                            (DeploymentDescriptor) notStartedUserModules
                            .get(descriptor.getName());
                        if (ContainerUtils.compareVersion(
                                duplicate.getVersion(),
                                descriptor.getVersion()) <= 0) {
                            duplicateDescriptors.put(
                                    descriptor.getName(),
                                    duplicate.getVersion());
                            continue;
                        } else {
                            notStartedUserModules
                            .remove(descriptor.getName());
                            duplicateDescriptors.put(
                                    descriptor.getName(),
                                    descriptor.getVersion());
                        }
                    }
                    // Look for property file
                    File fileBuf = new File(curFilePath);
                    // The base name is cut at the last ".xml", so mod.xml looks for mod.properties
                    // in the same directory.
                    String filename =fileBuf.getName();
                    filename = filename.substring(0,
                            filename.lastIndexOf(".xml")); // xml extension
                    File propertyFile =
                            new File(fileBuf.getParent() +
                            System.getProperty("file.separator") +
                            filename + ".properties");
                    logger.fine("Value of the property file"+propertyFile);
                    if (propertyFile.exists()) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST,
                               "Read property file {0}", propertyFile);
                        }
                        // When the property file exists, its canonicalPath entry supplies the
                        // directory: canonicalPath=/opt/cacao/mods with mod.xml gives
                        // /opt/cacao/mods/mod.xml. A missing key throws InvalidKeyException, which
                        // the catch below logs, and this file is skipped. Without a property file
                        // the XML's own absolute path is used.
                        setDeploymentDescriptorCanonicalPath(propertyFile,
                                fileBuf,
                                descriptor);
                    } else {
                        descriptor.setCanonicalPath(
                                fileBuf.getAbsolutePath());
                    }
                    logger.log(Level.FINE, "Get the descriptor {0}",
                            descriptor);
                    logger.log(Level.FINE, "\t Full resolved path {0}", 
                            descriptor.getCanonicalPath());
                    
                    // if we have modules to ignore then we ignore
                    if (descriptor.getIgnoredAtStartup() == false) {
                        // "com.sun.cacao.foo" is a container module. "com.sun.cacao.examples.foo"
                        // and "org.foo" are user modules and start only after all container
                        // modules.
                        if (descriptor.getName().startsWith
                                ("com.sun.cacao.") &&
                                !descriptor.getName().
                                startsWith("com.sun.cacao.examples.")) {
                            notStartedCacaoModules.put(
                                    descriptor.getName(),
                                    descriptor);
                        } else {
                            notStartedUserModules.put(
                                    descriptor.getName(),
                                    descriptor);
                        }
                    } else {
                        logger.log(Level.FINE, "Ignore at startup descriptor {0}",
                                descriptor.getName());
                    }
                } else {
                    // The file is not a deployment descriptor.
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST,
                                "Not a deployment descriptor file name: {0}", 
                                list[i]);
                    }
                }
            } catch (IllegalArgumentException iae) {
                // Log IllegalArgument exception than the guilty descriptor
                // file.
                logger.log(Level.WARNING,
                        "Cannot create deployment descriptor {0} because {1}",
                        new Object[] {list[i], iae.getMessage()});
            } catch (Exception e) {
                // Any other failure (parse, I/O, a missing canonicalPath key) is logged with its
                // stack trace. Only this file is skipped, and the loop goes on.
                logger.log(Level.WARNING,
                        MessageFormat.format(
                        "Cannot create module {0} caught exception : {1}",
                        list[i], e.getMessage()), e);
            }
        }
        
        // Log the modules for which several descriptors were found.
        Iterator i = duplicateDescriptors.keySet().iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            String version = (String)duplicateDescriptors.get(name);
            logger.log(Level.FINE,
                "several versions of module \"{0}\" were detected, deploying " + 
                "the most recent one (\"{1}\")",
                new Object[] {name, version});
        }
        
        // Start the cacao's modules, then deploy the user modules
        startModulesInOrder(new ArrayList(notStartedCacaoModules.values()));
        // User modules start only after every container module has been tried, so a user module
        // can rely on any container module. A container module that depends on a user module ends
        // up in the leftover phase of its own group.
        startModulesInOrder(new ArrayList(notStartedUserModules.values()) );
        
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, getDeployStats());
    }
    
    /**
     * Retrieve deployment stats from a cacao session
     *
     * @return The deployment stats
     */
    public static String getDeployStats() {
        StringBuffer sb = new StringBuffer();
        sb.append("Module Deployment Timings\n");
        sb.append("  Seconds Module\n");
        
        Iterator deployIter = deployStats.entrySet().iterator();
        while (deployIter.hasNext()) {
            Map.Entry entry = (Map.Entry)deployIter.next();
            String name = (String)entry.getKey();
            Long value = (Long)entry.getValue();
            // Nanoseconds are truncated to whole seconds: 2500000000 prints "2", anything under a
            // second prints "0". The number is then padded to 8 characters, so "2" is followed by
            // 7 spaces.
            String time = Long.toString(value.longValue() / 1000000000);
            sb.append("  ").append(time);
            for (int j = time.length(); j < 8; j++) { // pad time
                sb.append(" ");
            }
            // dump module deployment time in seconds
            sb.append(name).append("\n");
        }
        
        sb.append("\nModule Undeployment Timings\n");
        sb.append("  Seconds Module\n");
        
        Iterator undeployIter = undeployStats.entrySet().iterator();
        while (undeployIter.hasNext()) {
            Map.Entry entry = (Map.Entry)undeployIter.next();
            String name = (String)entry.getKey();
            Long value = (Long)entry.getValue();
            String time = Long.toString(value.longValue() / 1000000000);
            sb.append("  ").append(time);
            for (int j = time.length(); j < 8; j++) { // pad time
                sb.append(" ");
            }
            // dump module undeployment time in seconds
            sb.append(name).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Start modules following the dependency specified in the descriptor list.
     *
     * @param moduleList the list of module to start
     */
    private static void startModulesInOrder(List moduleList) {
        
        boolean doneSomething = true;
        // A module leaves the list before its deploy attempt, so a failed deploy is not retried
        // and still counts as progress. Passes repeat until one deploys nothing, so a module whose
        // dependency appeared later in the same pass is picked up on the next pass. The order
        // among independent modules follows HashMap iteration in registerModules, so it is not
        // fixed.
        while (doneSomething) {
            doneSomething = false;
            Iterator i = moduleList.iterator();
            while (i.hasNext()) {
                DeploymentDescriptor descriptor =
                    (DeploymentDescriptor) i.next();
                if (isStartable(descriptor)) {
                    i.remove();
                    try {
                        doneSomething = true;
                        unsynchronizedDeployModule(descriptor);
                    } catch (Exception e) {
                        logger.log(Level.WARNING,
                                MessageFormat.format(
                                "Unable to load module {0}:{1}",
                                descriptor.getModuleClass(),
                                e.getMessage()),
                                e);
                    }
                }
            }
        }
        
        // These modules have a dependency that never reached started (absent, failed or cyclic).
        // They are deployed anyway, without it, and listed in a single warning. The names come out
        // in reverse iteration order because each one is prepended.
        if (!moduleList.isEmpty()) {
            // Attempt to load the remaining modules anyway
            // (unresolved or cyclic dependencies).
            Iterator iter = moduleList.iterator();
            String names = "";
            while (iter.hasNext()) {
                DeploymentDescriptor descriptor = null;
                try {
                    descriptor = (DeploymentDescriptor) iter.next();
                    names = descriptor.getName() + " " + names ;
                    unsynchronizedDeployModule(descriptor);
                } catch (Exception e) {
                    logger.log(Level.WARNING,
                            MessageFormat.format(
                            "Cannot start module manager for {0}",
                            descriptor.getName()),
                            e);
                }
            }
            logger.log(Level.WARNING,
                    "Dependencies problem for modules: {0}",
                    names);
        }
    }
    
    /**
     * True if cacao daemon is shutting down.
     * 
     * @return true if cacao is currently in the lifecycle's
     *         stop/undeploy modules
     */
    public static boolean isShuttingDown() {
        return isShuttingDown;
    }

    /**
     * Shut down the container.
     */
    public static synchronized void shutDown() {
        // stop() undeploys modules and stops connectors first; System.exit then runs the shutdown
        // hook.
        stop();
        /*
         * Cacao container is stopped, exit
         */
        System.exit(0);
    }
    
    /**
     * stop modules. Modules which no other module relies on are stopped
     * first; the remaining ones (cycles) are stopped afterwards.
     */
    private static void stopModulesAndConnectors() {
        // The shutdown notification goes out before any module is undeployed, so listeners receive
        // it while the modules still exist.
        cacaoMBean.sendLifecycleNotification(
            "com.sun.cacao.lifecycle.shutdown");
        
        
        // create a copy of the started module list.
        List stopped = new ArrayList();
        List notStopped = new ArrayList(started);
        List error = new ArrayList();
        
        boolean doneSomething = false;
        // isShuttingDown is set under mainThreadLock because main() reads it under the same lock
        // before it waits. If stop runs to its end before main reaches its wait, main sees the
        // flag and skips a wait whose notify has already been sent. doneSomething starts true so
        // that the first pass runs.
        synchronized (mainThreadLock) {
            isShuttingDown = true;
            doneSomething = true;
        }
        while (doneSomething) {
            doneSomething = false;
            Iterator iter = notStopped.iterator();
            while (iter.hasNext()) {
                DeploymentDescriptor descriptor =
                        (DeploymentDescriptor) iter.next();
                String instanceName = descriptor.getName();
                // A module is stopped only once no module relies on it any more. Undeploying a
                // module removes its name from every relying set, so each pass frees the modules
                // that the ones just stopped relied on. The loop ends after a pass that stops
                // nothing.
                if (!hasDependency(instanceName)) {
                    try {
                        doneSomething = true;
                        // No module relies on this one: undeploy without
                        // checking dependencies
                        unsynchronizedUndeployModule(instanceName, false);
                        started.remove(descriptor);
                        stopped.add(descriptor);
                        logger.log(Level.INFO, "Shutdown {0}", instanceName);
                    } catch (Throwable t) {
                        // Catch RuntimeExceptions thrown by undeploy and
                        // Errors so that the shutdown continues.
                        logger.log(Level.WARNING, 
                            MessageFormat.format(
                                "Cannot shutdown module {0} properly.",
                                instanceName),
                            t);
                        // A module that failed to stop leaves the passes. When the failure came
                        // before its references were cleaned, the modules it relies on stay
                        // blocked until the second phase below.
                        error.add(descriptor);
                    }
                }
            }
            // Removal waits until the pass is over because notStopped is being iterated. started
            // is a separate list, so removing from it inside the loop is allowed.
            notStopped.removeAll(stopped);
            notStopped.removeAll(error);
        }
        // Whatever remains (cycles, or modules held by a failed one) is undeployed in list order
        // with no dependency check. Failures here are only logged, and the shutdown goes on to the
        // connectors.
        if (!notStopped.isEmpty()) {
            logger.fine("Shutdown module with cycle");
            Iterator iter = notStopped.iterator();
            while (iter.hasNext()) {
                DeploymentDescriptor descriptor =
                        (DeploymentDescriptor) iter.next();
                String instanceName = descriptor.getName();
                try {
                    unsynchronizedUndeployModule(instanceName, false);
                    started.remove(descriptor);
                    stopped.add(descriptor);
                    logger.log(Level.INFO, "Shutdown {0}", instanceName);
                } catch (Throwable t) {
                    logger.log(Level.WARNING, 
                        MessageFormat.format(
                            "Cannot shutdown module {0} properly.",
                            instanceName),
                        t);
                }
            }
        }
        // dump deployment stats to log file
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, getDeployStats());
        // Stop the jmx agent.
        JmxAgent.stopAdaptorsAndConnectors();
        InstrumConfiguration.removeStatReference("deploys_stats");
        InstrumConfiguration.removeStatReference("undeploys_stats");
    }
    
    /**
     * Find if the closure of the named module (including the entry
     * module) is such that it contains a cycle of module refering a same
     * module or itself.
     * 
     * @param moduleName the first module to introduce into the closure
     *        calculation.
     * @return true if the closure contains a cycle.
     */
    private static boolean hasCycle(String moduleName) {
        ModuleInformation info =
            (ModuleInformation) name2ModuleInformation.get(moduleName);
        // The module is on a cycle when its own name turns up among its transitive reliers. With
        // no reliers there is nothing to walk.
        Set modules = info.getRelyingModule();
        if ((modules == null) || (modules.size() == 0)) {
            return false;
        }
        return usesModule(modules, moduleName);
    }
    
    /**
     * Test if the module moduleName uses a module that is in the set of
     * modules.
     * 
     * <p>
     * Important note: each module is walked at most once, so cycle
     * references in the input set are tolerated.
     * </p>
     * 
     * @param users Set of String object representing instance name
     * @param moduleName Name of a module.
     * @return true if moduleName uses directly or indirectly a users
     *         module
     */
    private static boolean usesModule(Set users, String moduleName) {
        return usesModule(users, moduleName, new HashSet());
    }

    private static boolean usesModule(Set users, String moduleName,
            Set visited) {
        if ((moduleName == null) || (users == null) || (users.isEmpty())) {
            return false;
        }
        Iterator iter = users.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            // Depth-first over relying sets; it returns as soon as moduleName is reached.
            if (moduleName.equals(name)) {
                return true;
            }
            if (!visited.add(name)) {
                continue;
            }
            ModuleInformation info =
                (ModuleInformation) name2ModuleInformation.get(name);
            Set modules = info.getRelyingModule();
            if (usesModule(modules, moduleName, visited)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Test if some modules rely on the named module.
     * 
     * @param instanceName the name of the module to test
     * @return true any modules rely on the module.
     */
    private static boolean hasDependency(String instanceName) {
        ModuleInformation info =
            (ModuleInformation) name2ModuleInformation.get(instanceName);
        // Only the relying set counts: true while at least one module still relies on this one.
        Set modules = info.getRelyingModule();
        if ((modules == null) || (modules.size() == 0)) {
            return false;
        }
        return true;
    }
    
    /**
     * Abort the Cacao container : this is used to simulate a crash of
     * the container.
     */
    public static void abort() {
        logger.info("Abort execution of Cacao container");
        // The flag is set before the exit so that the shutdown hook reports an abort. No module is
        // stopped.
        isAborting = true;
        System.exit(0);
    }

    /**
     * Deploy a module.
     * 
     * @param url a file url where the module deployment descriptor is
     *            stored.
     * @return ObjectName the object name of modulemanager
     * @throws SAXException
     * @throws IOException
     * @throws InstanceAlreadyExistsException
     */
    public static ObjectName deployModule(final URL url)
            throws SAXException, IOException, InstanceAlreadyExistsException,
            RuntimeException {
        DeploymentDescriptor descriptor = null;
        InputStream is = url.openStream();
        try {
            descriptor = parser.getDeploymentDescriptor(is);
        } finally {
            is.close();
        }
        // The canonical path is the URL path as given, not resolved through a .properties file as
        // registerModules does.
        descriptor.setCanonicalPath(url.getPath());
        return deployModule(descriptor);
     }
    
    /**
     * Deploy a module.
     *
     * @param descriptor the module descriptor object that holds the decsription
     *        of the module to be deployed
     * @return the object name of the module manager mbean
     *
     * @exception InstanceAlreadyExistsException If a module with the same
     *            name is already registered.
     */
    public static synchronized ObjectName deployModule(
            final DeploymentDescriptor descriptor)
            throws RuntimeException,
            InstanceAlreadyExistsException {
        
        try {
            Subject.doAs(
                containerSubject,
                new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        unsynchronizedDeployModule(descriptor);
                        return null;
                    }
                }
                );
        } catch (PrivilegedActionException e) {
           // Subject.doAs passes unchecked exceptions straight through, so a RuntimeException from
           // the deploy reaches the caller. Of the wrapped checked exceptions only
           // InstanceAlreadyExistsException is rethrown; the others are dropped, and the object
           // name is still returned.
           if (e.getCause() instanceof InstanceAlreadyExistsException) {
               throw (InstanceAlreadyExistsException) e.getCause();
           } // we cannot do anything about the PrivilegedActionException
        }
        return getCacaoObjectNameFactory().getObjectName(
                        ModuleManagerMBean.class, descriptor.getName());
    }

    /**
     * Deploys with no lock and no subject switch of its own. The synchronized deployModule and the
     * startup path inside init() provide both.
     */
    private static ObjectName unsynchronizedDeployModule(
            DeploymentDescriptor descriptor) throws RuntimeException,
            InstanceAlreadyExistsException {
        long start = InstrumTimes.getNsTime();
        logger.log(Level.FINER, "Add the descriptor {0}", descriptor);
        ModuleManager moduleMgr = null;
        try {
            ObjectName objName = getCacaoObjectNameFactory().getObjectName(
                    ModuleManagerMBean.class, descriptor.getName());

            // A deployed module's name is refused before its entries are touched.
            if (name2ModuleInformation.containsKey(descriptor.getName())) {
                throw new InstanceAlreadyExistsException(objName.toString());
            }
            // The module information and the started entry exist before the MBean is registered,
            // and references are added only after it, so addModuleDependencies finds this
            // descriptor in started. The module manager is unlocked last, once its references are
            // in place.
            name2ModuleInformation.put(descriptor.getName(),
                    new ModuleInformation(descriptor));
            moduleMgr = new ModuleManager(descriptor, objName);
            started.add(descriptor);

            mbs.registerMBean(
                    new StandardNotificationEmitterMBean(moduleMgr,
                            ModuleManagerMBean.class) {
                    },
                    objName);
            addModuleDependencies(descriptor);
            moduleMgr.unlock();

            deploys.incrNumberOfOperations();
            long timeTakenNanos = InstrumTimes.getNsTime() - start;
            deploys.updateTimes(timeTakenNanos);
            // Keyed by module name: a redeploy overwrites the time but keeps the entry at its
            // first-insertion position in the LinkedHashMap.
            deployStats.put(descriptor.getName(), new Long(timeTakenNanos));

            return objName;
        } catch (InstanceAlreadyExistsException e) {
            // A name that is already registered counts as aborted and is rethrown unchanged. Every
            // other failure below counts as failed and is wrapped with the module name in front of
            // the message.
            deploys.incrNumberOfAbortedOperations();
            logger.log(Level.FINE, "Error in deployModule ", e);
            // A name refused before the ModuleManager was built keeps the deployed module's
            // entries; one refused by the MBean server rolls back the entries this deploy added.
            if (moduleMgr != null) {
                name2ModuleInformation.remove(descriptor.getName());
                started.remove(descriptor);
            }
            throw e;
        } catch (Exception e) {
            deploys.incrNumberOfFailedOperations();
            logger.log(Level.FINE, "Error in deployModule ", e);
            if (moduleMgr != null || !started.contains(descriptor)) {
                name2ModuleInformation.remove(descriptor.getName());
                started.remove(descriptor);
            }
            throw new RuntimeException(descriptor.getName()
                    + " cannot be deployed. " + e.getMessage(), e);
        }
    }
    
    /**
     * Undeploy a module.
     *
     * @param instanceName the name of the module instance
     *
     * @exception RuntimeException Cacao cannot stop the module
     */
    public static synchronized void undeployModule(final String instanceName)
            throws RuntimeException {
        try {
            Subject.doAs(
                containerSubject,
                new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        unsynchronizedUndeployModule(instanceName, true);
                        return null;
                    }
                });
        } catch (PrivilegedActionException e) {/* we cannot do anything */
        }
    }
    
    /**
     * checkDependencies is false during shutdown, where the order already guarantees no relier is
     * left except in cycles.
     */
    private static void unsynchronizedUndeployModule(final String instanceName,
            boolean checkDependencies) throws RuntimeException {
        long start = InstrumTimes.getNsTime();
        ModuleInformation info =
            (ModuleInformation) name2ModuleInformation.get(instanceName);
        // An unknown name counts as aborted and changes nothing.
        if (info == null) {
            undeploys.incrNumberOfAbortedOperations();
            logger.log(Level.FINE, "Module instance {0} not found.", instanceName);
            throw new RuntimeException("Module instance " + instanceName + " not found.");
        }
        if (checkDependencies) {
            // The undeploy is refused only when some module relies on this one and this one is not
            // on a cycle of reliers. A module on a cycle can be undeployed even while others rely
            // on it.
            if (!hasCycle(instanceName) && hasDependency(instanceName)) {
                undeploys.incrNumberOfAbortedOperations();
                logger.info("Cannot undeploy module some modules relies on it.");
                throw new RuntimeException(instanceName + " cannot be undeployed. ");
            }
        }
        try {
            ObjectName objName = getCacaoObjectNameFactory().getObjectName(
                    ModuleManagerMBean.class, instanceName);
            mbs = getMbs();
            // The module manager is locked before its MBean is unregistered. The name is then
            // removed from every relying set, so the modules it relied on become stoppable.
            // Leaving started means it no longer satisfies the dependencies of later deploys.
            mbs.invoke(objName, "lock", null, null);
            mbs.unregisterMBean(objName);
            name2ModuleInformation.remove(instanceName);
            cleanModuleDependencies(instanceName);
            started.remove(info.getDeploymentDescriptor());
            
            undeploys.incrNumberOfOperations();
            long timeTakenNanos = InstrumTimes.getNsTime() - start;
            undeploys.updateTimes(timeTakenNanos);
            undeployStats.put(info.getDeploymentDescriptor().getName(),
                    new Long(timeTakenNanos));

        } catch (Exception e) {
            undeploys.incrNumberOfFailedOperations();
            logger.log(Level.FINE, "Cannot undeploy module {0}:{1}",
                    new Object[] {instanceName, e.getMessage()});
            throw new RuntimeException(instanceName + " cannot be undeployed. "
                    + e.getMessage(), e);
        }
    }
    
    /**
     * Return the module information.
     *
     * @return Map a map of modules information.
     */
    public static Map getModuleInformation() {
        return name2ModuleInformation;
    }
    
    /**
     * Return module information for the named module
     * @param instanceName the instance name of the module 
     * @return the module information for the named module or null
     * 
     */
    public static ModuleInformation getModuleInformation(String instanceName) {
        return (ModuleInformation) name2ModuleInformation.get(instanceName);
    }
    
    /**
     * Records references in both directions, whichever of the two modules was deployed first.
     */
    private static void addModuleDependencies(
            DeploymentDescriptor descriptor) {
        // First step: the one that rely on this module
        String moduleName = descriptor.getName();
        // Step one: every started descriptor that lists this module as a dependency is recorded as
        // relying on it. started already holds this descriptor, so a module that names itself
        // becomes its own relier, and hasCycle reports a cycle for it.
        Iterator iter = started.iterator();
        while (iter.hasNext()) {
            DeploymentDescriptor currDescriptor =
                    (DeploymentDescriptor) iter.next();
            List dependencies = currDescriptor.getDependencies();
            if (dependencies == null)
                continue;
            Iterator depIter =
                    currDescriptor.getDependencies().iterator();
            while (depIter.hasNext()) {
                Dependency dependency = (Dependency) depIter.next();
                String currentModule = dependency.getModuleName();
                if (currentModule.equals(moduleName)) {
                    ModuleInformation info =
                            (ModuleInformation) name2ModuleInformation
                            .get(moduleName);
                    if (info != null) {
                        info.addReference(currDescriptor.getName());
                        logger.log(Level.FINER, 
                                "Add reference on {0} for {1}",
                                new Object[] {
                                    moduleName,
                                    currDescriptor.getName()
                                });
                    } else {
                        logger.log(Level.WARNING,
                                "Cannot add a dependency on {0} for {1}",
                                new Object[] {
                                    currDescriptor.getName(),
                                    moduleName
                                });
                    }
                }
            }
        }
        
        // second step: add references for the modules on which this module rely
        List dependencies = descriptor.getDependencies();
        if (dependencies == null)
            return;
        // Step two: this module is recorded as relying on each dependency that is already known. A
        // dependency not yet deployed gets nothing here; step one of that dependency's own deploy
        // records the reference later.
        iter = dependencies.iterator();
        while (iter.hasNext()) {
            Dependency dependency = (Dependency) iter.next();
            String currentModule = dependency.getModuleName();
            ModuleInformation info =
                    (ModuleInformation) name2ModuleInformation
                    .get(currentModule);
            if (info != null) {
                info.addReference(descriptor.getName());
            }
        }
    }
    
    private static void cleanModuleDependencies(
            String moduleName) {
        Collection moduleInfo = name2ModuleInformation.values();
        if (moduleInfo == null)
            return;
        Iterator iter = moduleInfo.iterator();
        while (iter.hasNext()) {
            ModuleInformation info =
                    (ModuleInformation) iter.next();
            // Each remaining module stops counting moduleName as a relier, which can make modules
            // it relied on stoppable.
            info.removeReference(moduleName);
        }
    }
    
    // a module is startable when all the modules it depends on are started
    private static boolean isStartable(DeploymentDescriptor descriptor) {
        List dependencies = descriptor.getDependencies();
        if (dependencies == null)
            return true;
        Iterator iter = dependencies.iterator();
        while (iter.hasNext()) {
            Dependency dependency = (Dependency) iter.next();
            if (!checkDependency(dependency)) {
                return false;
            }
        }
        return true;
    }
    
    // true if the module named by the dependency is started
    private static boolean checkDependency(Dependency dependency)
            throws RuntimeException {
        // A dependency is met by name alone: any started descriptor with that name satisfies it,
        // whatever its version.
        Iterator iter = started.iterator();
        while (iter.hasNext()) {
            DeploymentDescriptor currDesc =
                    (DeploymentDescriptor) iter.next();
            String moduleName = dependency.getModuleName();
            if (currDesc.getName().equals(moduleName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the start duration time.
     * @return the start duration in nanoseconds
     */
    public static long getStartDurationTime() {
        return startDurationTime;
    }
    
    public static MBeanServer getMbs() {
        return mbs;
    }
    
    public static String getVersion() {
        // Cached on first use; when the key is missing, DEFAULT_VERSION_MSG is cached as well.
        if (version == null) {
            version = getProperty("cacao.version");
            if (version == null) {
                version = DEFAULT_VERSION_MSG;
            }
        }
        return version;
    }
    
    /**
     * Returns the list of the supported version.
     *
     * @return A Set of String object that contains the version of cacao
     *         supported by the run time.
     */
    public static java.util.Set getSupportedVersions() {
        if (supportedVersions == null) {
            // Cached on the first call, even when empty; later changes to the configuration are
            // not seen.
            String versionNames =
                    getProperty(
                    VERSION_SUPPORTED_KEY);
            supportedVersions = getSupportedVersions(versionNames);
            // trace which version is supported
            logger.log(Level.FINE,
                    "Cacao framework supports the following version of cacao {0}",
                    supportedVersions);
        }
        return supportedVersions;
    }
    
    /**
     * Parse the string with coma separator and create a set of version.
     *
     * @param versionNames A coma separator list of supported version.
     * @return A set which represents the set of version.
     */
    protected static java.util.Set getSupportedVersions(String versionNames) {
        java.util.Set sv = new HashSet();
        if (versionNames != null && versionNames.length() > 0) {
            // Items are split on commas and not trimmed: "1.0, 2.0" gives "1.0" and " 2.0".
            // StringTokenizer skips empty items, so "1.0,,2.0" gives two entries. Null or empty
            // input gives an empty unmodifiable set.
            StringTokenizer strtk = new StringTokenizer(versionNames, ",");
            while (strtk.hasMoreTokens()) {
                String version = strtk.nextToken();
                sv.add(version);
            }
        }
        return Collections.unmodifiableSet(sv);
    }
    
    /**
     * Create MBean of container part
     * 
     */
    private static void createContainerMBeans() {
        // All four registrations share one try, so the first failure skips the rest. The stat
        // references and Statistics are still set up afterwards.
        try {
            ObjectNameFactoryInterface factory = getCacaoObjectNameFactory();
            mbs.registerMBean(
                    new StandardNotificationEmitterMBean(cacaoMBean,
                            CacaoMBean.class) {
                    },
                    factory.getObjectName(CacaoMBean.class, null));
            mbs
                    .registerMBean(new StandardMBean(new AccessControl(),
                            AccessControlMBean.class) {
                    }, factory.getObjectName(
                            AccessControlMBean.class, null));
            mbs.registerMBean(
                    new StandardMBean(new ModuleLifecycleManager(),
                            ModuleLifecycleManagerMBean.class) {
                    },
                    factory.getObjectName(
                            ModuleLifecycleManagerMBean.class, null));
            mbs.registerMBean(
                    new StandardMBean(new CacaoTrustStore(),
                            CacaoTrustStoreMBean.class) {
                    },
                    factory.getObjectName(
                            CacaoTrustStoreMBean.class, null));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot register container mbean", e);
        }
        InstrumConfiguration
                .addStatReference("deploys_stats", deploys);
        InstrumConfiguration.addStatReference(
                "undeploys_stats", undeploys);
        Statistics.getInstance().start(mbs);
    }
    
    private static void setDeploymentDescriptorCanonicalPath(File propertyFile,
            File xml, DeploymentDescriptor desc) throws IOException,
            InvalidKeyException {
        Properties properties = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(propertyFile);
            properties.load(is);
            String canonicalPath = properties.getProperty(CANONICAL_PATH_KEY);
            if (canonicalPath == null) {
                throw new InvalidKeyException("Key " + CANONICAL_PATH_KEY + 
                    " is missing in file " + propertyFile + ".");
            }
            desc.setCanonicalPath(new File(canonicalPath, xml.getName()).getAbsolutePath());
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
    
    /**
     * Return the container process UID. Calling this method is cheap and may
     * be called as often as needed.
     * 
     * @return the UID of the process in which the container runs
     */
    public static int getContainerProcessUid() {
        // -1 means "not resolved". A failed lookup is not cached, so each call tries again and
        // throws again.
        if (containerProcessUid == -1) {
            String currentUsername = getContainerProcessUserName();
            if (currentUsername != null && currentUsername.length() > 0) {
                containerProcessUid = new UserPrincipal(currentUsername).getUid();
            }
            if (containerProcessUid == -1) {
                logger.warning("Invalid container process UID : ["+currentUsername+"]");
                throw new RuntimeException("Invalid container process ID :" +
                        currentUsername);
            }
        }
        return containerProcessUid;
    }
    
    /**
     * Return the container process username. Calling this method is cheap and may
     * be called as often as needed.
     * 
     * @return the username of the process in which the container runs
     */
    public static String getContainerProcessUserName() {
        if (containerProcessUserName == null) {
            containerProcessUserName = getProperty(PROCESS_USERNAME);
            if (logger.isLoggable(Level.FINEST))
                logger.finest("container user name from property : [" + containerProcessUserName + "]");
            int uid = -1;
            // In unit-test mode the name comes from the configuration without a UID lookup and may
            // be null.
            if (!isInUnitTest()) {
                if (containerProcessUserName != null && containerProcessUserName.length() > 0) {
                    uid = new UserPrincipal(containerProcessUserName).getUid();
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("container user uid : [" + uid + "]");
                }
                if (uid == -1) {
                    logger.warning("Invalid container process user name : ["+containerProcessUserName+"]");
                    RuntimeException invalid = new RuntimeException(
                            "Invalid container process user name :" +
                            containerProcessUserName);
                    containerProcessUserName = null;
                    throw invalid;
                }
            }
        }
        return containerProcessUserName;
    }
    
    /**
     * Return true if container runs on Java ME profile. 
     * @return true if VM is Java ME
     */
    public static boolean isVMJavaME() {
        try {
            // StringBuilder exists from Java SE 5 on; its absence is taken to mean Java ME.
            Class.forName("java.lang.StringBuilder");
            return false;
        } catch (Exception ex) {
            return true;
        }
    }
    
   
    
    /**
     * Runs at every JVM exit. It dumps the instrumentation values and logs which path caused the
     * exit.
     */
    private static class ShutdownHook extends Thread {
        public void run() {
            System.out.println("Shutdown hook");
            Statistics ins = Statistics.getInstance();
            logger.info("Container is about to exit : dumping instrum objects");
            logger.info("Counters values..\n" +
                    dumpArray(ins.getCounters()));
            logger.info("Gauges values....\n" +
                    dumpArray(ins.getGauges()));
            logger.info("Watermarks values\n" +
                    dumpArray(ins.getWatermarks()));
            logger.info("Info String sizes\n" +
                    dumpArray(ins.getInfoStringSizes()));
            // isShuttingDown is set only by stopModulesAndConnectors, which runs only when the
            // container was up. An exit through shutDown() on a stopped container is therefore
            // logged as unprovoked.
            if (isAborting) {
                logger.info("Exit from cacao after the invocation of an abort.");
            } else if (isShuttingDown) {
                logger.info("Exit from cacao after invocation of a shutdown.");
            } else {
                try {
                    // exception created only to log the stack trace of the
                    // unexpected exit
                    throw new RuntimeException("Unprovoked exit from cacao - was System.exit() called?");
                } catch (Exception e) {
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }
        
        /**
         * 
         * @param array contains an array of String
         * @return a String representation of this array
         */
        private String dumpArray(String[] array) {
            StringBuffer buf = new StringBuffer();
            // Each element is followed by a newline; an empty array gives "".
            for (int i=0;i<array.length;i++) {
                buf.append(array[i] + "\n");
            }
            return buf.toString(); 
        }
    }
}
