/*
 * Starts and stops one TLS command-stream adaptor as a container module. start reads the port
 * property and parses it; -1 disables the module, and any other value outside 0..65535 fails it.
 * For a valid port, start logs NSPR/NSS package versions and creates the shared stats object. It
 * then registers the built-in commands, builds and starts the adaptor, and registers it as an
 * MBean. When the configured port is 0, it records the port actually bound in the runtime
 * configuration. stop undoes these steps in order, and the static stats field is shared by every
 * instance of the module.
 */
package com.sun.cacao.commandstream;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.commandstream.builtin.EchoCommand;
import com.sun.cacao.commandstream.builtin.ExitCommand;
import com.sun.cacao.commandstream.builtin.GetAttribute;
import com.sun.cacao.commandstream.builtin.Invoke;
import com.sun.cacao.commandstream.builtin.LastCommand;
import com.sun.cacao.commandstream.builtin.QueryNames;
import com.sun.cacao.commandstream.builtin.SetAttribute;
import com.sun.cacao.commandstream.builtin.SetEncoding;
import com.sun.cacao.commandstream.builtin.SetLocale;
import com.sun.cacao.commandstream.impl.CommandStreamAdaptor;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;
import com.sun.cacao.commandstream.impl.Registry;
import com.sun.cacao.commandstream.impl.authentication.SaslPlainAuthenticatorFactory;
import com.sun.cacao.commandstream.impl.socket.TLSSocketHelper;
import com.sun.cacao.common.instrum.impl.InstrumConfiguration;
import com.sun.cacao.common.instrum.impl.InstrumForwarderStats;
import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.cacao.container.impl.RuntimeCacaoConfiguration;
import com.sun.cacao.element.AvailabilityStatusEnum;
import com.sun.cacao.element.OperationalStateEnum;
import com.sun.cacao.invocation.InvocationException;
import com.sun.cacao.invocation.InvocationStatus;
import com.sun.cacao.invocation.InvokeCommand;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * module with the secure command-stream adaptor.
 */
public class CommandStreamAdaptorModule extends Module {
    /**
     * This is the module parameter key used to hold the port of the secure
     * adaptor, given by the user.
     */
    public final static String SECURE_PORT_PARAMETER_KEY =
                            "commandstream.adaptor.secure.port";

    /**
     * This is the module parameter key used to hold the hostname of the secure
     * adaptor, given by the user.
     */
    public final static String SECURE_HOSTNAME_PARAMETER_KEY =
                                "commandstream.adaptor.secure.hostname";

    /**
     * This is the name of the CSA instance for secure connections.
     */
    public static final String SECURE_CSA_INSTANCE_NAME = "cacao-csa-secure";

    /**
     * The module logger.
     */
    private static Logger logger = Logger.getLogger("com.sun.cacao.commandstream");


    /**
     * Instrumentation object to monitor the CSA secure
     */
    private static InstrumForwarderStats csaSecureStats = null;

    /**
     * The secure CSA ObjectName
     */
    private ObjectName secureAdaptorObjectName = null;

    /**
     * The secure CSA instance
     */
    private CommandStreamAdaptor secureAdaptor = null;


    /**
     * Stays -1 until start parses the property. -1 means the module is disabled, and 0 means the
     * adaptor's bound port is read back and stored after start.
     */
    private int commandStreamPort = -1;

    /**
     * The default constructor of the command stream adaptor module.
     *
     * @param descriptor the deployment descriptor.
     */
    public CommandStreamAdaptorModule(DeploymentDescriptor descriptor) {
        super(descriptor);
    }

    /**
     * Register the specified command.
     *
     * @param domainName the name of the domain.
     *
     * @param commandName the name of the command
     *
     * @param com the Command instance.
     *
     * @exception Exception a problem has occured.
     */
    public static void registerCommand(
        String domainName,
        String commandName,
        Command com) throws Exception {
        // Static delegation to CommandRegistry, so a caller needs no module instance to add a
        // command to a domain.
        CommandRegistry.registerCommand(domainName, commandName, com);
    }

    /**
     * Unregister the specified command.
     *
     * @param domainName the name of the domain.
     *
     * @param commandName the name of the command
     *
     * @exception Exception a problem has occured.
     */
    public static void unregisterCommand(
        String domainName,
        String commandName) throws Exception {
        CommandRegistry.unregisterCommand(domainName, commandName);
    }

    /**
     * Start the module.
     */
    protected void start() throws RuntimeException {
        logger.finer("starting command stream adaptor module...");

        // The property may be absent. Integer.parseInt(null) then throws NumberFormatException,
        // which is caught below and marks the module FAILED.
        String strPort = ContainerPrivate.getProperty(
            "com.sun.cacao.commandstream.adaptor.port");

        // parse port value provided
        try {
            // A value such as "abc" or null ends here and fails the start with a wrong-format
            // message.
            commandStreamPort = Integer.parseInt(strPort);

        } catch (Exception e) {
            availabilityStatusSetAdd(AvailabilityStatusEnum.FAILED);

            throw new RuntimeException(CommandStreamUtils.getMessage(
                                    "wrong.port.format", strPort));
        }

        // -1 is a sentinel: start returns normally without creating an adaptor, so stop later sees
        // a null object name and skips teardown.
        if (commandStreamPort == -1) {
            logger.fine("command stream adaptor module de-activated, " +
                        "commandstream.adaptor.port is undefined");

            availabilityStatusSetAdd(AvailabilityStatusEnum.NOT_INSTALLED);
            setOperationalState(OperationalStateEnum.DISABLED);

            return;
        }

        // Rejects -2 or 70000, for example, while 0 passes and is handled after the adaptor
        // starts.
        if (commandStreamPort < 0 || commandStreamPort > 65535) {
            availabilityStatusSetAdd(AvailabilityStatusEnum.FAILED);

            throw new RuntimeException(CommandStreamUtils.getMessage(
                                        "wrong.port.range",
                                        Integer.toString(commandStreamPort)));
        }

        // Log NSS version info
        logNSSVersionningInfo();

        // Instantiate the stats for monitoring
        csaSecureStats = new InstrumForwarderStats();

        try {
            if (logger.isLoggable(Level.FINER))
                logger.finer("populating the registry...");

            // The commands go into the registry before the adaptor is created and started, so they
            // are present by the time it starts listening.
            populateRegistry(getMbs());

            if (logger.isLoggable(Level.FINER))
                logger.finer("initializing the secure adaptors...");

            // A descriptor without parameters is replaced by an empty map, so initSecureAdaptor
            // can call get without a null check and falls back to the container bind address.
            Map params = getDeploymentDescriptor().getParameters();

            if (params == null)
                params = new HashMap();

            // this might throw an exception if the port is already used
            initSecureAdaptor(params);

            // Must run after initSecureAdaptor, because it reads secureAdaptor and its local port.
            updateRuntimeConfiguration();

        } catch (Exception e) {
            // Any failure in the steps above is logged, marks the module FAILED and is rethrown
            // with the original exception as its cause.
            logger.log(Level.WARNING,
                "Exception caught while starting the command-stream adaptor module : {0}",
                e.toString());

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST,
                "-> whole stack trace", e);
            }
            availabilityStatusSetAdd(AvailabilityStatusEnum.FAILED);

            throw new RuntimeException(CommandStreamUtils.getMessage(
                "module.start.failure", e.getMessage()), e);
        }

        logger.finer("command stream adaptor module started");
    }

    /**
     * Acts only when the configured port is 0. It then writes the port the adaptor actually bound,
     * via getLocalPort, under the same property name that start reads. For example, a configured 0
     * with local port 41234 stores "41234".
     */
    private void updateRuntimeConfiguration() {
        if (secureAdaptor.getPort() != 0) {
            return;
        }

        int portNumber = secureAdaptor.getLocalPort();

        String cacaoEtcDir = ContainerPrivate.getProperty("com.sun.cacao.etc.dir");
        RuntimeCacaoConfiguration rtConf = new RuntimeCacaoConfiguration(cacaoEtcDir);
        rtConf.setProperty("com.sun.cacao.commandstream.adaptor.port",
                           new Integer(portNumber).toString());

        return;
    }

    /**
     * Mirrors updateRuntimeConfiguration: for a configured port of 0 it sets the stored port
     * property to null, and for a fixed port it leaves the configuration alone.
     */
    private void resetRuntimeConfig() {
        if (secureAdaptor.getPort() != 0) {
            return;
        }

        String cacaoEtcDir = ContainerPrivate.getProperty("com.sun.cacao.etc.dir");
        RuntimeCacaoConfiguration rtConf = new RuntimeCacaoConfiguration(cacaoEtcDir);
      rtConf.setProperty("com.sun.cacao.commandstream.adaptor.port", null);

        return;
    }

    /**
     * Stop the module.
     */
    protected void stop() throws RuntimeException {
        logger.finer("stopping the command stream adaptor module...");

        try {
            // The object name is set only at the end of initSecureAdaptor, so a disabled module or
            // one that failed before MBean registration skips the whole teardown. The order is
            // config reset, adaptor stop, MBean unregistration, then command removal.
            if (secureAdaptorObjectName != null) {
                if (logger.isLoggable(Level.FINER))
                    logger.finer("stopping the secure adaptor...");

                resetRuntimeConfig();
                secureAdaptor.stop();

                if (logger.isLoggable(Level.FINER))
                    logger.finer("unregistering the secure adaptor MBean...");

                getMbs().unregisterMBean(secureAdaptorObjectName);

                // Cleared so that a repeated stop finds nothing to tear down.
                secureAdaptorObjectName = null;

                if (logger.isLoggable(Level.FINER))
                    logger.finer("unpopulating the registry...");

                unpopulateRegistry();
            }

        } catch (Exception e) {
            logger.log(Level.WARNING,
                "Exception caught while stopping the command-stream adaptor module : {0}",
                e.toString());

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST,
                        "-> whole stack trace", e);
            }
            // On failure the exception is rethrown without its cause, and the stats reference
            // below is not removed, because the throw leaves the method first.
            availabilityStatusSetAdd(AvailabilityStatusEnum.FAILED);

            throw new RuntimeException(CommandStreamUtils.getMessage(
                "module.stop.failure", e.getMessage()));
        }

        // Runs on every stop that does not throw, including when the module was disabled by port
        // -1.
        InstrumConfiguration.removeStatReference(SECURE_CSA_INSTANCE_NAME);
        csaSecureStats = null;

        logger.finer("command stream adaptor module stopped");
    }

    /**
     * Registers nine built-ins under two domains. Five go into "com.sun.cacao" and need no
     * MBeanServer. The four JMX commands go into "com.sun.cacao.jmx" and are each bound to the
     * given server.
     */
    private static void populateRegistry(MBeanServer mbs) throws Exception {
        CommandRegistry.registerCommand("com.sun.cacao", "echo",
            new EchoCommand());

        CommandRegistry.registerCommand("com.sun.cacao", "setLocale",
            new SetLocale());

        CommandRegistry.registerCommand("com.sun.cacao", "setEncoding",
            new SetEncoding());

        CommandRegistry.registerCommand("com.sun.cacao", "exit",
            new ExitCommand());

        CommandRegistry.registerCommand("com.sun.cacao", "last",
            new LastCommand());

        CommandRegistry.registerCommand("com.sun.cacao.jmx", "getAttribute",
            new GetAttribute(mbs));

        CommandRegistry.registerCommand("com.sun.cacao.jmx", "setAttribute",
            new SetAttribute(mbs));

        CommandRegistry.registerCommand("com.sun.cacao.jmx", "invoke",
            new Invoke(mbs));

        CommandRegistry.registerCommand("com.sun.cacao.jmx", "queryNames",
            new QueryNames(mbs));
    }

    /**
     * Removes exactly the nine names populateRegistry adds. If one call throws, the names after it
     * stay registered.
     */
    private static void unpopulateRegistry() throws Exception {
        CommandRegistry.unregisterCommand("com.sun.cacao", "echo");

        CommandRegistry.unregisterCommand("com.sun.cacao", "setLocale");
        CommandRegistry.unregisterCommand("com.sun.cacao", "setEncoding");
        CommandRegistry.unregisterCommand("com.sun.cacao", "exit");
        CommandRegistry.unregisterCommand("com.sun.cacao", "last");

        CommandRegistry.unregisterCommand("com.sun.cacao.jmx",
                                          "getAttribute");

        CommandRegistry.unregisterCommand("com.sun.cacao.jmx",
                                          "setAttribute");

        CommandRegistry.unregisterCommand("com.sun.cacao.jmx",
                                          "invoke");

        CommandRegistry.unregisterCommand("com.sun.cacao.jmx",
                                          "queryNames");
    }

    /**
     * Starts the secure adaptor of the module.
     *
     * @param params The parameters of the module.
     *
     * @exception Exception if we have network problem.
     */
    private void initSecureAdaptor(Map params) throws Exception {
        // The hostname parameter is optional. Without it the container's network bind address is
        // used, and if that is also null or empty, setHostname is skipped and the adaptor keeps
        // its own default.
        String hostname =
            (String) params.get(SECURE_HOSTNAME_PARAMETER_KEY);

        if (hostname == null)
            hostname = Container.getNetworkBindAddress();

        if (logger.isLoggable(Level.FINER))
            logger.finer("using [" + hostname +
                "] as listening hostname (aka network interface)");

        if (logger.isLoggable(Level.FINER))
            logger.finer("using [" + commandStreamPort +
                "] as listening port");

        // create the secure adaptor with a TLS transport helper
        secureAdaptor =
            new CommandStreamAdaptor(
                SECURE_CSA_INSTANCE_NAME,
                getMbs(),
                Registry.getInstance(),
                new TLSSocketHelper(),
                new SaslPlainAuthenticatorFactory(),
                csaSecureStats);

        // An empty hostname is treated the same as a missing one.
        if ((hostname != null) && (hostname.length() > 0))
            secureAdaptor.setHostname(hostname);

        // The port must be set before start, which opens the listener. A port already in use makes
        // start throw, and the exception propagates to the module's start.
        secureAdaptor.setPort(commandStreamPort);
        secureAdaptor.start();

        // Add MBean reference to instrumentation
        InstrumConfiguration.addStatReference(SECURE_CSA_INSTANCE_NAME, csaSecureStats);

        // register csa MBean
        secureAdaptorObjectName = new ObjectNameFactory(getDomainName()).
            getObjectName(
            CommandStreamAdaptorMBean.class, SECURE_CSA_INSTANCE_NAME);

        // Wraps the adaptor in a StandardMBean typed by CommandStreamAdaptorMBean, so the MBean
        // server exposes only the execute operation. Registration happens after the adaptor
        // starts, so a failed start leaves no MBean behind.
        getMbs().registerMBean(
            new StandardMBean(secureAdaptor, CommandStreamAdaptorMBean.class) {
            }, secureAdaptorObjectName);
    }

    /**
     * Joins the two values at the first newline with " vendor ". For example, "4.1\nV" becomes
     * "4.1 vendor V". Without a newline, indexOf returns -1 and substring(0, -1) throws, so the
     * input is returned unchanged.
     */
    private static String formatSolarisVersionStr(String inStr) {
        int cutIndex = inStr.indexOf((int)'\n');
        try {
            return (inStr.substring(0,cutIndex) + " vendor " + inStr.substring(cutIndex+1));
        } catch (Exception e) {
            return inStr;
        }
    }

    /**
     * Only SunOS, queried through pkgparam, and Linux, queried through rpm, are handled; other
     * systems log nothing. Every failure is logged at info level and swallowed, so it never stops
     * the module from starting.
     */
    private static void logNSSVersionningInfo() {
        String os = System.getProperty("os.name");

        if (os != null) {
            if (os.equalsIgnoreCase("sunos")) {
                String pkgParamCmd = "/usr/bin/pkgparam";
                String versParam = "SUNW_PRODVERS";
                String vendorParam = "VENDOR";
                String pkgName = "SUNWpr";

                try {
                    InvocationStatus is = InvokeCommand.execute(
                        new String[] { pkgParamCmd, pkgName, versParam, vendorParam}, null);

                    logger.info("Netscape Portable Runtime version " + formatSolarisVersionStr(is.getStdout()));

                    // pkgName is reassigned before the second query, so the catch message names
                    // whichever package lookup failed.
                    pkgName = "SUNWtls";
                    is = InvokeCommand.execute(
                        new String[] { pkgParamCmd, pkgName, versParam, vendorParam}, null);

                    logger.info("Network Security Services (NSS) version " + formatSolarisVersionStr(is.getStdout()));

                } catch (Exception e) {
                    logger.info("No versioning information available for " + pkgName);
                }

            } else if (os.equalsIgnoreCase("linux")) {
                try {
                    // The rpm query format already produces "version vendor vendor", so its output
                    // is logged without formatSolarisVersionStr.
                    InvocationStatus is = InvokeCommand.execute(
                        new String[] { "/bin/rpm", "-q", "sun-nss",
                                       "--qf", "%{VERSION} vendor %{VENDOR}"},
                        null);

                    logger.info("Network Security Services (NSS) version " + is.getStdout());

                } catch (Exception ie) {
                    logger.info("No versionning information available for NSS");
                }
            }
        }
    }
}
