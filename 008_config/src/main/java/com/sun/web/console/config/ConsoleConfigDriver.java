package com.sun.web.console.config;

import com.sun.management.services.common.ConsoleInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Command-line driver that configures, starts, stops and reports the status of a console web
 * container instance, ending the process with an exit code for each command.
 */
public class ConsoleConfigDriver {
    // local flags
    public static final String INSTANCE_FLAG_SHORT = "-i";
    public static final String INSTANCE_FLAG_LONG = "--instance";
    public static final String USER_FLAG_SHORT = "-u";
    public static final String USER_FLAG_LONG = "--user";
    public static final String VERSION_FLAG_SHORT = "-V";
    public static final String VERSION_FLAG_LONG = "--version";
    public static final String HELP_FLAG_SHORT = "-h";
    public static final String HELP_FLAG_SHORT2 = "-?";
    public static final String HELP_FLAG_LONG = "--help";
    public static final String PARSEABLE_FLAG_SHORT = "-p";
    public static final String PARSEABLE_FLAG_LONG = "--parseable";
    public static final String DEBUG_FLAG_LONG = "--debug";
    public static final String LOCAL_FLAG_LONG = "--local";
    public static final String PARSEABLE_STATUS_RUNNING =
            "running=yes";
    public static final String PARSEABLE_STATUS_STOPPED =
            "running=no";
    public static final String PARSEABLE_STATUS_UNKNOWN =
            "running=unknown";
    // client program name
    public static final String PROGNAME = "smcwebserver";

    // instance of console
    private String consoleInstanceName = "console";
    // path to properties file
    private String propertyFilePath = "";
    // environment/driver related properties
    private Properties configProperties = null;
    ConsoleConfigFactory  configFactory = null;
    ConsoleConfigService  configService = null;
    // command constants
    public static final String START_CMD = "start";
    public static final String STOP_CMD = "stop";
    public static final String RESTART_CMD = "restart";
    public static final String STATUS_CMD = "status";
    public static final String ENABLE_CMD = "enable";
    public static final String DISABLE_CMD = "disable";
    // config property to hold 'service' user
    private String SERVICE_USERNAME_PROP = "com.sun.web.console.user";
    // user given on the command line
    private String useropt = null;
    // command flags
    private boolean startFlag = false;
    private boolean stopFlag = false;
    private boolean restartFlag = false;
    private boolean statusFlag = false;
    private boolean enableFlag = false;
    private boolean disableFlag = false;
    private boolean versionFlag = false;
    private boolean helpFlag = false;
    private boolean parseableFlag = false;
    private boolean debugFlag = false;
    private boolean localFlag = false;
    // resource bundle to use for messages
    ResourceBundle messages = null;
    // timeout for checking status of web container
    int stat_timeout = 1;
    // name of the bundle
    private final static String RESOURCE_BUNDLE =
            "com.sun.web.console.config.resources.Resources";


    /**
     * Prints usage from the bundle and ends the process. It never returns.
     */
    public void usage(int exitcode) {
        System.out.println(messages.getString("smcwebserver_usage"));
        System.exit(exitcode);
    }

    public void cleanup() {
    }

    /**
     * The command must be the first argument and the options follow. usage() exits, so an invalid
     * combination never returns from here.
     */
    public void parseArgs(String[] args) {
        String option = null;
        int nArgs = args.length;
        int i;

        // check for a command provided.
        if (nArgs > 0) {
            startFlag = (args[0].equals(START_CMD));
            stopFlag = (args[0].equals(STOP_CMD));
            restartFlag = (args[0].equals(RESTART_CMD));
            statusFlag = (args[0].equals(STATUS_CMD));
            enableFlag = (args[0].equals(ENABLE_CMD));
            disableFlag = (args[0].equals(DISABLE_CMD));
            versionFlag = (args[0].equals(VERSION_FLAG_SHORT) ||
                    args[0].equals(VERSION_FLAG_LONG));
            helpFlag = (args[0].equals(HELP_FLAG_SHORT) ||
                    args[0].equals(HELP_FLAG_SHORT2) ||
                    args[0].equals(HELP_FLAG_LONG));
            if (!startFlag && !stopFlag && !restartFlag && !statusFlag &&
                    !enableFlag && !disableFlag && !versionFlag && !helpFlag) {
                usage(1);
            }
            // Version and help must be the only argument. "-V -i x" is rejected.
            if ((versionFlag || helpFlag) && (nArgs != 1)) {
                usage(1);
            }
        } else {
            // no command provided
            usage(1);
        }

        // look for any options other than the command
        for (i=1; i < nArgs; i++) {
            // -i is accepted for every command except version and help. When given twice, the last
            // value wins.
            if (args[i].equals(INSTANCE_FLAG_SHORT) ||
                    args[i].equals(INSTANCE_FLAG_LONG)) {
                if (startFlag || stopFlag || restartFlag || enableFlag ||
                        disableFlag || statusFlag) {
                    if (i+1 < nArgs) {
                        consoleInstanceName = args[++i];
                    } else {
                        // no instance specified
                        usage(1);
                    }
                } else {
                    // instance option is not valid for this command
                    usage(1);
                }
            } else if (args[i].equals(USER_FLAG_SHORT) ||
                    args[i].equals(USER_FLAG_LONG)) {
                // -u applies only to start and restart. It is the only way to set useropt.
                if (startFlag || restartFlag) {
                    if (i+1 < nArgs) {
                        useropt = args[++i];
                    } else {
                        // no user specified
                        usage(1);
                    }
                } else {
                    // user option is not valid for this command
                    usage(1);
                }
            } else if (args[i].equals(PARSEABLE_FLAG_LONG) ||
                    args[i].equals(PARSEABLE_FLAG_SHORT)) {
                // -p only changes how status is printed.
                if (statusFlag) {
                    parseableFlag = true;
                } else {
                    // parseable option is only valid for the status command
                    usage(1);
                }
            } else if (args[i].equals(DEBUG_FLAG_LONG)) {
                // turn debugging on
                debugFlag = true;
            } else if (args[i].equals(LOCAL_FLAG_LONG)) {
                // configure container for localhost access only
                localFlag = true;
            } else {
                // Any unrecognised argument, including a second command word, stops with usage.
                usage(1);
            }
        }
    }

    // poll the server status until it matches the expected value or times out
    public int checkStatus(int expected) {
        // Polls statServer until it returns the expected code or the retries run out. stat_timeout
        // is 1 until setupDriver replaces it with getStatTimeout(), so a call made earlier polls
        // only once.
        int  pause = 1; // pause for 1 second
        int stat = ConsoleConfigConstants.STAT_UNKNOWN;
        int timeout = stat_timeout;
        Thread t = Thread.currentThread();

        // Each pass sleeps before polling, so even a server already in the expected state takes
        // about one second to report. With the default of 45 the wait is at most 45 polls, roughly
        // 45 seconds plus the time spent in statServer.
        while (timeout > 0) {
            try {
                Thread.sleep(pause * 1000);
            } catch (Exception ignore) {
            }
            timeout--;
            try {
                stat = configService.statServer();
            } catch (Exception e) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                        "driver_err_47", e.getMessage());
                stat = ConsoleConfigConstants.STAT_UNKNOWN;
            }
            ConsoleConfigLog.log(ConsoleConfigLog.DEBUG,
                    "ping server: " + stat);
            if (expected == stat) {
                return stat;
            }
        }
        ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                "driver_err_47", "timeout");
        // Timeout and poll failures both come back as 2, the code callers treat as "unknown". It
        // is neither 0 (running) nor 1 (stopped).
        return ConsoleConfigConstants.STAT_UNKNOWN;
    }

    /**
     * Any start failure is reported and ends the process with 1.
     */
    public void startContainer(String startUser) throws ConsoleConfigException {
        try {
            // start the console web container
            if (configService.startServer(startUser) < 0) {
                ConsoleConfigException cce = new ConsoleConfigException(
                        "driver_err_03", consoleInstanceName);
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
                throw cce;
            }
            // Only the "user" start notes local mode in the log, since --local affects the user
            // container's address.
            if (startUser.equals("user")) {
                ConsoleConfigLog.log(ConsoleConfigLog.INFO,
                        "driver_msg_02", consoleInstanceName,
                        (localFlag)?"local "+startUser:startUser);
            } else {
                ConsoleConfigLog.log(ConsoleConfigLog.INFO,
                        "driver_msg_02", consoleInstanceName, startUser);
            }
        } catch (ConsoleConfigException e) {
            // we weren't able to start the console service
            ConsoleConfigException cce = new ConsoleConfigException("driver_err_16",
                consoleInstanceName, e.getLocalizedMessage());
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            // present the error to the user and exit
            System.err.println(cce.getLocalizedMessage());
            System.exit(1);
        }
    }

    /**
     * Catches every exception, not just ConsoleConfigException, so any stop failure exits with 1.
     */
    public void stopContainer(boolean harshly)
        throws ConsoleConfigException {
        try {
            // stop the console service
            if (configService.stopServer(harshly) < 0) {
                ConsoleConfigException cce = new ConsoleConfigException(
                    "driver_err_13", consoleInstanceName);
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
                throw cce;
            }
            // The message says whether the stop was forced.
            String logCode = (harshly)?"driver_msg_14":"driver_msg_03";
            ConsoleConfigLog.log(ConsoleConfigLog.INFO,
                logCode, consoleInstanceName);
        } catch (Exception e) {
            // we weren't able to stop the console service
            ConsoleConfigException cce = new ConsoleConfigException("driver_err_14",
                consoleInstanceName, e.getLocalizedMessage());
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
            // present the error to the user and exit
            System.err.println(cce.getLocalizedMessage());
            System.exit(1);
        }
    }

    public boolean createSubdirs() throws ConsoleConfigException {
        boolean created = false;
        try {
            String log = configProperties.getProperty(
                "console_log");
            String instance = configProperties.getProperty(
                "console_instance");
            if ((log == null) || (instance == null)) {
                ConsoleConfigException cce = new ConsoleConfigException(
                    "driver_err_06");
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
                throw cce;
            }
            String logdir = log + File.separator + instance;
            File ldir = new File(logdir);
            // A plain file at the log path is an error. An existing directory counts as success.
            if (!ldir.isFile()) {
                if (!ldir.exists()) {
                    if (!ldir.mkdirs()) {
                        ConsoleConfigException cce = new ConsoleConfigException(
                            "driver_err_05", logdir);
                        ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
                        throw cce;
                    }
                    created = true;
                } else {
                    // log sub-directory already exists
                    created = true;
                }
            } else {
                ConsoleConfigException cce = new ConsoleConfigException(
                    "driver_err_12");
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
                throw cce;
            }
        } catch (Exception e) {
            // we weren't able to complete the creation of required directories
            ConsoleConfigException cce = new ConsoleConfigException(
                "driver_err_07", consoleInstanceName);
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            // present the error to the user and exit
            System.err.println(cce.getLocalizedMessage());
            System.exit(1);
        }

        // Only true can be returned here, because every failure above exits the process.
        return created;
    }

    public void createContainerInstance() throws ConsoleConfigException {
        try {
            // create the console web container instance
            if (configService.createConsoleContainer() != 0) {
                ConsoleConfigException cce = new ConsoleConfigException(
                    "driver_err_08", consoleInstanceName);
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
                throw cce;
            }
            ConsoleConfigLog.log(ConsoleConfigLog.DEBUG,
                    "created container instance "+consoleInstanceName);
        } catch (ConsoleConfigException e) {
            // we weren't able to create the console web container
            ConsoleConfigException cce = new ConsoleConfigException("driver_err_09",
                consoleInstanceName);
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            // present the error to the user and exit
            System.err.println(cce.getLocalizedMessage());
            System.exit(1);
        }
    }

    public void createKeyEntry() throws ConsoleConfigException {
        try {
            // create the fabricated security certificate for the console
            if (configService.createCertificate() != 0) {
                ConsoleConfigException cce = new ConsoleConfigException(
                    "driver_err_10");
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
                throw cce;
            }
            ConsoleConfigLog.log(ConsoleConfigLog.DEBUG,
                    "created secutrity certificate "+consoleInstanceName);
        } catch (ConsoleConfigException e) {
            // we weren't able to create the security certificate
            ConsoleConfigException cce = new ConsoleConfigException("driver_err_11",
                consoleInstanceName);
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            // present the error to the user and exit
            System.err.println(cce.getLocalizedMessage());
            System.exit(1);
        }
    }

    public void setStartOnBoot(boolean start) throws ConsoleConfigException {
        String errcode = null;
        String os = System.getProperty("os.name");
        if (os != null) {
            os = os.toLowerCase();
            int sunOS = os.indexOf("sunos");
            int nt = os.indexOf("windows");
            // Boot enable/disable is refused on Windows and on SunOS other than 5.8 or 5.9. A
            // SunOS with no os.version, and any other OS, go on to edit service.properties.
            if (sunOS >= 0) {
                os = System.getProperty("os.version");
                if ((os != null)
                        && !os.equals("5.8") && !os.equals("5.9")) {
                    errcode = "driver_err_56";
                }
            } else if (nt >= 0) {
                errcode = "driver_err_56";
            }
        }
        if (errcode != null) {
            ConsoleConfigException cce = new ConsoleConfigException(errcode);
            ConsoleConfigLog.log(ConsoleConfigLog.WARN, cce);
            System.err.println(cce.getLocalizedMessage());
            System.exit(1);
        }

        try {
            String serviceProps = configProperties.getProperty("console_conf") +
                           File.separator  + configProperties.getProperty(
                     "console_instance") +
                           File.separator + "service.properties";
            Properties sprops = new Properties();
            if ((new File(serviceProps)).exists()) {
                FileInputStream in = new FileInputStream(serviceProps);
                try {
                    sprops.load(in);
                } finally {
                    in.close();
                }
            }
            String enableProp = sprops.getProperty("ENABLE");
            boolean modified = false;
            if (start) {
                if (enableProp != null) {
                    // Any value other than "yes" is overwritten. The file is written only when
                    // something changed.
                    if (!enableProp.equals("yes")) {
                        sprops.setProperty("ENABLE", "yes");
                        modified = true;
                    }
                } else {
                    sprops.setProperty("ENABLE", "yes");
                    modified = true;
                }
            } else if (enableProp != null) {
                // Disabling removes ENABLE rather than writing "no". A file that has no ENABLE is
                // left untouched.
                sprops.remove("ENABLE");
                modified = true;
            }
            if (modified) {
                ConsoleConfigUtil.storeProperties(serviceProps, sprops, null);
            }
        } catch (Exception e) {
            ConsoleConfigException cce = new ConsoleConfigException("driver_err_04",
                        e.getLocalizedMessage());
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            System.err.println(cce.getLocalizedMessage());
            System.exit(1);
        }
    }

    public void createDomain() throws ConsoleConfigException {
        // perform incremental/recursive domain build
        ConsoleConfigStatus ccst = new ConsoleConfigStatus(configProperties);
        if (configService == null) {
            throw new ConsoleConfigException("driver_err_03",
                consoleInstanceName);
        }
        if (ccst.isDomainComplete()) {
            // make sure the user name stored in cfg is accurate
            String user = ccst.getUserName();
            // "undefined" means no user is stored yet. In that case the cfg's console_user is kept
            // and compared with the command-line user.
            if (!user.equals("undefined")) {
                configProperties.setProperty(
                    "console_user", user);
            } else {
                user = configProperties.getProperty(
                    "console_user");
            }
            // A -u value different from the recorded user replaces it in both the status record
            // and the cfg properties.
            if ((useropt != null) && !useropt.equals(user)) {
                // user changed on command line - update cfg
                ccst.setUserName(useropt);
                configProperties.setProperty(
                    "console_user", useropt);
            }
        } else {
            // run the recursive configuration
            String ctype = configProperties.getProperty(
                "console_type");
            ConsoleConfigLog.log(ConsoleConfigLog.INFO,
                "driver_msg_21", consoleInstanceName, ctype);
            // Each step is marked Init before it runs and Complete after, so a run that stops
            // midway resumes at the first step not marked complete. Every failure inside these
            // steps exits the process, which leaves the later steps unmarked.
            ccst.setDomainInit();
            if (!ccst.isSubdirsComplete()) {
                ccst.setSubdirsInit();
                if (createSubdirs()) {
                    ccst.setSubdirsComplete();
                }
            }
            // determine class/user used by console process
            String user = ccst.getUserName();
            // The user is resolved only when none is recorded, so a later -u has no effect on a
            // domain built before it.
            if (user.equals("undefined")) {
                user = getUserIdentity(useropt);
                // store this user in the config status
                ccst.setUserName(user);
            }
            // update the config properties with user name
            configProperties.setProperty(
                "console_user", user);
            if (!ccst.isContainerComplete()) {
                ccst.setContainerInit();
                createContainerInstance();
                ccst.setContainerComplete();
            }
            if (!ccst.isKeyEntryComplete()) {
                ccst.setKeyEntryInit();
                createKeyEntry();
                ccst.setKeyEntryComplete();
            }
            // upgrade the default console instance
            if (consoleInstanceName.equals(
                "console")) {
                // The upgrade runs only for the default instance named "console", and only once
                // per status record.
                if (!ccst.isUpgradeComplete()) {
                    ConsoleConfigLog.log(ConsoleConfigLog.INFO,
                        "driver_msg_22");
                    ccst.setUpgradeInit();
                    new ConsoleConfigUpgrade().performUpgrade(configProperties);
                    ccst.setUpgradeComplete();
                }
            }
            ccst.setDomainComplete();
            ConsoleConfigLog.log(ConsoleConfigLog.INFO,
                "driver_msg_04", consoleInstanceName);
        }
    }

    public void addDriverProperties() {
        // add the path to the console policy file
        String cfile = configProperties.getProperty("console_base") +
            File.separator + "policy" + File.separator + "console.policy";
        configProperties.put("console_security_policyfile", cfile);
        // add other environment specific paths
        String conf = configProperties.getProperty("console_conf") +
            File.separator + "console";
        configProperties.put("console_config_file", conf);
        configProperties.put("console_default_file", "/etc/default/console");
        // --local binds the container to the loopback address only.
        if (localFlag) {
            configProperties.put("container_address",
                "127.0.0.1");
        }
        Properties props = getServiceProperties();
        String java_home = props.getProperty("java.home");
        if ((java_home != null) && (java_home.length() > 0)) {
            try {
                // java_home is taken from service.properties only when checkJavaVersion returns 0.
                // Failures are logged and the cfg's value is kept.
                if (ConsoleConfigUtil.checkJavaVersion(java_home) == 0) {
                    configProperties.put("java_home", java_home);
                }
            } catch (Exception e) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            }
        }
    }

    /**
     * The log lives at console_log/console_instance/console_config_log. A file in place of the
     * directory is an error.
     */
    public void createConfigLog() throws ConsoleConfigException {
        String ldir = configProperties.getProperty("console_log") +
            File.separator + configProperties.getProperty("console_instance");
        String lfile = ldir + File.separator + "console_config_log";
        File dir = new File(ldir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new ConsoleConfigException("driver_err_18", lfile);
            }
        } else if (dir.isFile()) {
            throw new ConsoleConfigException("driver_err_17");
        }
        // initialize the config logging mechanism
        int level = (debugFlag)?4:3;
        // --debug raises the log level from 3 to 4, so messages logged at level 4 are written too.
        ConsoleConfigLog.open(level, lfile);
    }

    public void setupDriver(String[] args)
        throws ConsoleConfigException {
        // load up environment and driver related properties
        try {
            // retrieve messages to report back to the user
            messages = ResourceBundle.getBundle(RESOURCE_BUNDLE);
            // The bundle is loaded before parseArgs because usage() reads its messages. parseArgs
            // must then run before getConfigProperties so that -i and --debug are known when the
            // cfg and log are opened.
            if (messages == null) {
                ConsoleConfigException cce = new ConsoleConfigException("driver_err_00",
                    consoleInstanceName);
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
                throw cce;
            }
            // parse the arguments
            parseArgs(args);
            // load console properties from the cfg file
            getConfigProperties();
            // create/open config log file
            createConfigLog();
            // add additional driver related properties
            addDriverProperties();
            // get status timeout period from config (secondary operation)
            stat_timeout = getStatTimeout();
        } catch (Exception e) {
            ConsoleConfigException cce = new ConsoleConfigException(e.getLocalizedMessage());
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            // present the error to the user and exit
            System.err.println(cce.getLocalizedMessage());
            System.exit(1);
        }

        // create a console config service based on the container
        try {
            // The service is built only after setupDriver's first block, because it needs the cfg
            // properties and the instance name parsed from the arguments.
            configFactory = new ConsoleConfigFactory();
            configService = configFactory.createConsoleConfigService(
                configProperties, consoleInstanceName);
            configService.initialize();
        } catch (ConsoleConfigException e) {
            // we weren't able to configure the specific container type
            ConsoleConfigException cce =
                new ConsoleConfigException("driver_err_03", consoleInstanceName);
            // Only the cause's message is logged. The user sees the generic driver_err_03.
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e.getLocalizedMessage());
            // present the error to the user and exit
            System.err.println(cce.getLocalizedMessage());
            System.exit(1);
        }
    }

    public void checkSupportingProducts()
        throws ConsoleConfigException {
        // verify the version of the system for which configuration
        // has been executed.
        try {
            ConsoleConfigUtil.checkSupportingProducts(configProperties);
            ConsoleConfigLog.log(ConsoleConfigLog.DEBUG, "driver_msg_12");
        } catch (Exception e) {
            ConsoleConfigException cce = new ConsoleConfigException(e.getLocalizedMessage());
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            // present the error to the user and exit
            System.err.println(cce.getLocalizedMessage());
            System.exit(1);
        }
    }

    public boolean initialConfig() throws ConsoleConfigException {
        boolean exec= false;
        try {
            ConsoleConfigStatus ccst =
                new ConsoleConfigStatus(configProperties);
            // The one-time configuration runs at most once per status record. Its result feeds the
            // admin restart decision in main.
            if (!ccst.isInitialConfigComplete()) {
                ConsoleConfigLog.log(ConsoleConfigLog.INFO,
                    "Initial container configuration...");
                ccst.setInitialConfigInit();
                exec = configService.initialContainerConfig();
                ccst.setInitialConfigComplete();
            }
        } catch (Exception e) {
            String msg = "Error from initial configuration: " +
                e.getMessage();
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, msg);
            System.err.println(msg);
            // exit with error
            System.exit(1);
        }
        return exec;
    }

    private String getUserIdentity(String optuser) {
        String user = optuser;
        // Precedence for the console user: command line (checked with isValidUser, and the process
        // exits if it is rejected), then com.sun.web.console.user in service.properties, then
        // console_user from the cfg, then the JVM's user.name.
        if ((user != null) && (user.trim().length() > 0)) {
            // make sure user provided via command line is valid
            if (!ConsoleConfigUtil.isValidUser(user, configProperties)) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "log_adm_01",
                    (startFlag)?START_CMD:RESTART_CMD, user);
                // user provided is not a valid entity
                System.err.println("User " + optuser +
                    " is not a valid entity.");
                System.exit(1);
            }
        }
        if ((user == null) || (user.trim().length() == 0)) {
            // check to see if a user is defined in service.properties
            Properties props = getServiceProperties();
            String sp_user = props.getProperty(SERVICE_USERNAME_PROP);
            if ((sp_user != null) && (sp_user.length() > 0)) {
                user = sp_user;
            }
        }
        if ((user == null) || (user.length() == 0)) {
            user = configProperties.getProperty(
                "console_user");
        }
        if ((user == null) || (user.length() == 0)) {
            // fall back to the user running this process
            user = System.getProperty("user.name");
        }
        return user;
    }

    // builds the jvm option list and records it in the config properties
    private ArrayList setJvmOptions(Properties sprops, Properties jvmprops) {
        // get the JVM options for the console
        String options = stripQuotes(configProperties.getProperty(
            "java_options"));
        if ((options == null) || (options.length() == 0)) {
            // Used when java_options is missing or empty, including after quote stripping.
            options = "-server -Xmx128m -XX:+UseParallelGC -XX:ParallelGCThreads=4";
        }
        ArrayList joptions = new ArrayList();
        // "true", in any case, drops the cfg or default options, so only java.options from
        // service.properties (if any) remain.
        String clear = sprops.getProperty("java.options.clear");
        if ((clear == null) || !clear.toLowerCase().equals("true")) {
            joptions = ConsoleConfigUtil.parseOptions(options);
        }
        // add any jvm options from the service properties file
        options = sprops.getProperty("java.options");
        if ((options != null) && (options.length() > 0)) {
            ArrayList soptions = ConsoleConfigUtil.parseOptions(options);
            joptions = ConsoleConfigUtil.mergeJvmOptions(joptions, soptions);
        }
        // Every option is prefixed with a space, so [-server, -Xmx128m] is stored as " -server
        // -Xmx128m", with a leading blank.
        String propValue = "";
        Iterator it = joptions.iterator();
        while (it.hasNext()) {
            propValue = propValue + " " + it.next();
        }
        configProperties.setProperty(
            "java_options", propValue);
        // The jvmoptions from the prereg file are appended after java_options has been recorded.
        // They reach the returned list but never the stored property.
        if (jvmprops != null) {
            joptions.addAll(ConsoleConfigUtil.getJvmOptions(jvmprops));
        }
        return joptions;
    }

    /**
     * Never returns null. A missing file, or one that fails to load (logged), yields an empty
     * Properties.
     */
    private Properties getServiceProperties() {
        Properties props = null;
        String sfile = configProperties.getProperty("console_conf") +
                       File.separator  + configProperties.getProperty(
                 "console_instance") +
                       File.separator + "service.properties";
        if ((new File(sfile)).exists()) {
            try {
                props = ConsoleConfigUtil.loadProperties(sfile);
            } catch (Exception e) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_44", sfile);
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            }
        }
        if (props == null) {
            props = new Properties();
        }
        return props;
    }

    private void getConfigProperties()
        throws ConsoleConfigException {
        // get path to properties file from environment
        String conf = System.getProperty("com.sun.web.console.conf");
        // A missing conf location is only logged. Loading continues with the null or empty value.
        if ((conf == null) || (conf.length() == 0)) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                    new ConsoleConfigException("driver_err_01", "com.sun.web.console.conf"));
        }
        // load up the properties
        configProperties = ConsoleConfigUtil.getEnvProperties(conf, consoleInstanceName);
    }

    private String stripQuotes(String option) {
        String nOption = option;
        // Removes one leading quote, and then one trailing quote only if a leading one was there.
        // "\"-Xmx64m\"" becomes -Xmx64m, "\"abc" becomes abc, and abc" is left as is.
        if ((option != null) && option.startsWith("\"")) {
            nOption = option.substring(1);
            if (nOption.endsWith("\"")) {
                nOption = nOption.substring(0, nOption.length() - 1);
            }
        }
        return nOption;
    }

    private int getStatTimeout() {
        int timeout = ConsoleConfigConstants.STAT_TIMEOUT;
        try {
            String to = configProperties.getProperty(
                ConsoleConfigConstants.CONSOLE_STAT_TIMEOUT_PROP);
            if (to != null) {
                timeout = Integer.parseInt(to);
                // Values under 5 are raised to 5, so "2" or "-10" both give 5. A missing or
                // non-numeric value leaves the default of 45.
                if (timeout < ConsoleConfigConstants.STAT_TIMEOUT_MINIMUM) {
                    timeout = ConsoleConfigConstants.STAT_TIMEOUT_MINIMUM;
                }
            }
        } catch (Exception e) {
            // asserting default timeout value when exception occurs
            //  * there is no need to report since it was an optional value
        }
        return timeout;
    }

    public static void main(String[] args) throws ConsoleConfigException {
        ConsoleConfigDriver driver = new ConsoleConfigDriver();
        String cmd = null;

        // The driver provides two sets of functionality - the first is
        // to configure the system to run the web server, the second
        // is to perform operations (such as start/stop) to the console
        // administrative instance.
        //
        // During operation, the driver program will invoke the
        // ConsoleConfigService instance to create the required files and
        // configuration elements for the given console type.  During
        // a start up, additional configuration steps will be invoked
        // for deployment of additional components for logins/jar
        // files/web applications.

        // startup, parse the arguments, look for env variables, etc...
        driver.setupDriver(args);

        // if this is a request for the 'version' print it and exit
        if (driver.versionFlag) {
            String version = driver.messages.getString("driver_msg_11") +
                " " + ConsoleInfo.getDisplayVersion();
            System.out.println(version);
            System.exit(0);
        }

        // if this is noted as a 'help' request, display usage and exit
        if (driver.helpFlag) {
            driver.usage(0);
        }

        // if this is noted as a status request, determine the status of the
        // container and exit with appropriate status code
        if (driver.statusFlag) {
            // Exit 0 whenever the status could be read, even if the server is stopped. Only a
            // failure to read it exits with 1.
            int exitcode = 1;
            String msg = "unknown";
            try {
                int status = driver.configService.statServer();
                if (status == ConsoleConfigConstants.STAT_RUNNING) {
                    msg = (driver.parseableFlag)?PARSEABLE_STATUS_RUNNING:
                        driver.messages.getString("driver_msg_00");
                } else if (status == ConsoleConfigConstants.STAT_STOPPED) {
                    msg = (driver.parseableFlag)?PARSEABLE_STATUS_STOPPED:
                        driver.messages.getString("driver_msg_01");
                } else {
                    msg = (driver.parseableFlag)?PARSEABLE_STATUS_UNKNOWN:
                        driver.messages.getString("driver_msg_13");
                }
                exitcode = 0;
            } catch (Exception e) {
                // the status could not be determined
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
                exitcode = 1;
                msg = driver.messages.getString("driver_err_41");
            }
            System.out.println(msg);
            System.exit(exitcode);
        }

        // verify that the product being configured is supported by the
        // version and type of web server
        driver.checkSupportingProducts();

        // next check if this is a 'enable' or 'disable' request to advise
        // the container that is should run when the system is 'booted'
        if (driver.enableFlag) {
            driver.setStartOnBoot(true);
            System.exit(0);
        }
        if (driver.disableFlag) {
            driver.setStartOnBoot(false);
            System.exit(0);
        }

        // stop phase of processing
        if (driver.stopFlag || driver.restartFlag) {
            // status codes: 0 running, 1 stopped, anything else unknown.
            int stat = driver.configService.statServer();
             // Anything but stopped (running or unknown) triggers a stop. The server is asked to
             // stop gracefully first and is forced only if it is not seen as stopped within the
             // status timeout.
             if (stat != ConsoleConfigConstants.STAT_STOPPED) {
                 ConsoleConfigException ce = new ConsoleConfigException("driver_msg_16",
                    ConsoleInfo.getDisplayVersion());
                System.out.println(ce.getLocalizedMessage());
                // warn is okay since stopServer(false)
                // is doing so with logging.
                driver.stopContainer(false);
                stat = driver.checkStatus(ConsoleConfigConstants.STAT_STOPPED);
                if (stat != ConsoleConfigConstants.STAT_STOPPED) {
                    ConsoleConfigException cce = new ConsoleConfigException("driver_err_50");
                    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
                    // present the error to the user
                    System.err.println(cce.getLocalizedMessage());
                    // warn is okay since stopServer(true)
                    // is doing so with logging.
                    driver.stopContainer(true);
                }
            }
            // Restart does not exit here and falls through to the start phase below.
            if (driver.stopFlag) {
                ConsoleConfigException ce = new ConsoleConfigException("driver_msg_19");
                System.out.println(ce.getLocalizedMessage());
                // and exit
                System.exit(0);
            }
        }

        // start phase of processing
        if (driver.startFlag || driver.restartFlag) {
            // proceed to create and/or startup the actual container instance
            // verify that we have an existing/valid domain for the container
            // instance before attempting to start
            driver.createDomain();
            int stat = driver.configService.statServer();
            // Already running after createDomain means there is nothing to start. This exits with
            // 0 and skips all deployment steps.
            if (stat == ConsoleConfigConstants.STAT_RUNNING) {
                ConsoleConfigException ce = new ConsoleConfigException("driver_msg_18");
                System.out.println(ce.getLocalizedMessage());
                System.exit(0);
            } else if (stat != ConsoleConfigConstants.STAT_STOPPED) {
                // An undeterminable status before starting is fatal (exit 1), unlike the final
                // check after startup.
                ConsoleConfigException ce = new ConsoleConfigException("driver_msg_13");
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, ce);
                System.out.println(ce.getLocalizedMessage());
                ce = new ConsoleConfigException("driver_msg_15");
                System.err.println(ce.getLocalizedMessage());
                System.exit(1);
            }
            ConsoleConfigException ce = new ConsoleConfigException("driver_msg_17",
                ConsoleInfo.getDisplayVersion());
            System.out.println(ce.getLocalizedMessage());

            // register the deferred objects of the console
            new ConsoleConfigUpgrade().registerDeferredObjects(driver.configProperties);

            // okay, the container has finally been verified
            // and we can proceed to startup
            driver.startContainer("admin");

            // since everything worked fine, lets do additional registration
            // or deployment things
            String pregpath = driver.configProperties.getProperty(
                    "console_conf") +
                File.separator + driver.configProperties.getProperty(
                    "console_instance") +
                File.separator + "prereg";
            ConsoleConfigRegnot notfile = new ConsoleConfigRegnot(pregpath);
            ConsoleConfigRegistrationResolver res =
                 new ConsoleConfigRegistrationResolver(driver.configProperties);
            Properties[] deployWebapps = null;

            // following the successful launch of the admin process, we will
            // start to perform the deployments to the admin container
            Properties[] jars = null;
            Properties[] loginmodules = null;

            // last holds the message code of the step in progress. When a step throws, the message
            // reported names that step.
            String last = null;
            try {
                last = "Error from one-time special configuration";
                // check for any initial one-time configuration actions
                boolean modified = driver.initialConfig();
                // load up the pre-registration information
                last = "driver_err_30";
                // Loads all prereg sections. The jar, loginmodule and webapp subsets are selected
                // from it below.
                SectionedProperties jarprops = notfile.loadAll();
                // if necessary, read in the cached data from XML files
                res.loadCache();
                // update the shared jar files and deploy
                boolean restart = false;
                int count = 0;
                last = "driver_err_31";
                ConsoleConfigLog.log(ConsoleConfigLog.INFO, "driver_msg_06");
                SectionedProperties jarcfg = jarprops.select("jar");
                String[] jardeploys = res.resolveJars(driver.configService, jarcfg);
                restart = res.deploySharedJars(driver.configService, jardeploys);
                // update the login modules and deploy
                count = 0;
                last = "driver_err_32";
                ConsoleConfigLog.log(ConsoleConfigLog.INFO, "driver_msg_07");
                SectionedProperties loginprops = jarprops.select("loginmodule");
                loginmodules = res.resolveLoginModules(loginprops);
                boolean loginmodified = res.deployLoginModules(driver.configService, loginmodules);

                // update native library paths
                count = 0;
                last = "driver_err_61";
                String nativepkg = driver.configProperties.getProperty(
                    "console_native");
                String[] nativepath = res.resolveNativeLibraryPaths(driver.configService,
                    nativepkg);
                boolean nativemodified = res.deployNativeLibraryPaths(driver.configService,
                    nativepath);
                // update the jvm options
                boolean jvmmodified = false;
                count = 0;
                last = "driver_err_62";
                ConsoleConfigLog.log(ConsoleConfigLog.INFO, "driver_msg_09");
                Properties jvmprops = null;
                // Prereg JVM options are optional. Without the console/jvmoptions entry only the
                // cfg and service.properties options apply.
                if (notfile.exists("console", "jvmoptions")) {
                     jvmprops = notfile.read("console", "jvmoptions");
                }
                ArrayList[] modOptions = res.resolveJvmOptions(driver.setJvmOptions(
                    driver.getServiceProperties(), jvmprops));
                if (modOptions != null) {
                    jvmmodified = res.deployJvmOptions(driver.configService,
                        modOptions[0], modOptions[1]);
                }
                // determine if we should restart the admin server
                if (restart || loginmodified || jvmmodified
                    || nativemodified || modified) {
                    // The admin server is restarted once if any of jars, login modules, native
                    // paths, JVM options or the one-time initial configuration changed something.
                    // Web applications are handled only after that restart.
                    last = "driver_err_33";
                    // if any of the above steps modified things then
                    // restart the admin server
                    driver.configService.restartServer("admin");
                }
                // configure web applications
                last = "driver_err_34";
                ConsoleConfigLog.log(ConsoleConfigLog.INFO, "driver_msg_08");
                SectionedProperties webappprops = jarprops.select("webapp");
                res.resolveWebapps(driver.configService, webappprops);
                // general note: undeploy/deploy operations must be performed
                // in the following inter-locked order...
                // 1.  undeploy
                // 2.  deploy
                // 3.  reload
                Properties[] undeploy = res.getUndeployWebapps();
                res.undeployWebModules(driver.configService, undeploy);
                deployWebapps = res.getDeployWebapps();
                res.deployWebModules(driver.configService, deployWebapps);
                Properties[] reloadWebapps = res.getReloadWebapps();
                res.reloadWebModules(driver.configService, reloadWebapps);
            } catch (Exception e) {
                // one of the configuration steps failed
                e.printStackTrace();
                ConsoleConfigException cce = new ConsoleConfigException(
                    last, e.getLocalizedMessage());
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cce);
                ConsoleConfigLog.close();
                // report error and exit
                System.err.println(cce.getLocalizedMessage());
                System.exit(1);
            }

            // we can now try to start the user instance
            driver.startContainer("user");

            // based on the status of the server, report the startup success
            int level;
            int exit;
            String msg;
            // verify it is up
            if ((stat=driver.checkStatus(ConsoleConfigConstants.STAT_RUNNING)) ==
               ConsoleConfigConstants.STAT_RUNNING) {
                level = 3;
                msg = "driver_msg_18";
                exit = 0;
            } else if (stat == ConsoleConfigConstants.STAT_STOPPED) {
                level = 1;
                msg = "driver_err_58";
                exit = 1;
            } else { // status could not be determined
                // An unknown final status is still reported with exit code 0. Only a server found
                // stopped gives exit 1.
                level = 3;
                msg = "driver_err_49";
                exit = 0;
            }
            ce = new ConsoleConfigException(msg);
            System.out.println(ce.getLocalizedMessage());
            // log the exit status
            ConsoleConfigLog.log(level, ce);
            // exit properly...write exit code based on status
            System.exit(exit);
        }
    }
}
