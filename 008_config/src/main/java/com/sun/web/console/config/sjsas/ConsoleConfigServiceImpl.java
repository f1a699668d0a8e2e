/*
 * Creates, runs and configures the application server domain that hosts the web console. It reads
 * the install environment and runs the asadmin command line tool to create, delete, start and stop
 * the domain. Once connected over JMX through the appserv management API, it edits the domain
 * configuration: web modules, HTTP and IIOP listeners, virtual servers, JVM options and the shared
 * classpath. setEnv must run before initialize, which loads the password manager and parses the
 * asenv file. Most configuration methods read the handles that connectAdmin stores, so they need a
 * prior startServer("admin"). Passwords reach asadmin only through temporary files that are
 * created and removed around each command.
 */
package com.sun.web.console.config.sjsas;

import com.sun.appserv.management.DomainRoot;
import com.sun.appserv.management.client.AppserverConnectionSource;
import com.sun.appserv.management.client.HandshakeCompletedListenerImpl;
import com.sun.appserv.management.client.TLSParams;
import com.sun.appserv.management.client.TrustStoreTrustManager;
import com.sun.appserv.management.config.ConfigConfig;
import com.sun.appserv.management.config.DeployedItemRefConfig;
import com.sun.appserv.management.config.DomainConfig;
import com.sun.appserv.management.config.HTTPListenerConfig;
import com.sun.appserv.management.config.HTTPServiceConfig;
import com.sun.appserv.management.config.IIOPListenerConfig;
import com.sun.appserv.management.config.JavaConfig;
import com.sun.appserv.management.config.ServerConfig;
import com.sun.appserv.management.config.StandaloneServerConfig;
import com.sun.appserv.management.config.VirtualServerConfig;
import com.sun.appserv.management.config.WebModuleConfig;
import com.sun.appserv.management.deploy.DeploymentMgr;
import com.sun.appserv.management.deploy.DeploymentSourceImpl;
import com.sun.appserv.management.deploy.DeploymentStatus;
import com.sun.appserv.management.deploy.DeploymentSupport;
import com.sun.appserv.management.j2ee.J2EEServer;
import com.sun.web.console.config.ConsoleConfigConstants;
import com.sun.web.console.config.ConsoleConfigException;
import com.sun.web.console.config.ConsoleConfigHttpListener;
import com.sun.web.console.config.ConsoleConfigLog;
import com.sun.web.console.config.ConsoleConfigLoginModule;
import com.sun.web.console.config.ConsoleConfigPasswordManager;
import com.sun.web.console.config.ConsoleConfigService;
import com.sun.web.console.config.ConsoleConfigUtil;
import com.sun.web.console.config.ConsoleConfigVirtualServer;
import com.sun.web.console.config.ConsoleConfigWebModule;
import com.sun.web.console.config.common.ConsoleConfigHttpListenerImpl;
import com.sun.web.console.config.common.ConsoleConfigVirtualServerImpl;
import com.sun.web.console.config.common.ConsoleConfigWebModuleImpl;
import com.sun.web.util.TemplateRewriter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** Implementation class for the Service Interface
 */
public class ConsoleConfigServiceImpl implements ConsoleConfigService {
    // keys used in temporary asadmin password files
    private final static String AS_ADMIN_USER_NAME =
        "AS_ADMIN_USERNAME";
    /**
     * getTempPasswordFile writes these strings as the keys of the temporary password files; which
     * ones it writes depends on the command type.
     */
    private final static String AS_ADMIN_PASSWORD =
        "AS_ADMIN_PASSWORD";
    private final static String AS_ADMIN_ADMINPASSWORD =
        "AS_ADMIN_ADMINPASSWORD";
    private final static String AS_ADMIN_MASTERPASSWORD =
        "AS_ADMIN_MASTERPASSWORD";
    private final static String AS_ADMIN_USERPASSWORD =
        "AS_ADMIN_USERPASSWORD";


    // types of password files to create
    private final static int PSWD_ADMIN_COMMAND = 0;
    /**
     * Selectors passed to getTempPasswordFile: PSWD_ADMIN_COMMAND is used by startContainer,
     * PSWD_CREATE_DOMAIN by createConsoleContainer and PSWD_CHANGE_ADMIN by resetAdminPassword.
     * Each selects which password keys go into the file.
     */
    private final static int PSWD_CREATE_DOMAIN = 1;
    private final static int PSWD_CHANGE_ADMIN = 2;

    /**
     * Serves as the key for the virtual server map, the server config map and the standalone
     * server config map, and as the deploy target, so all of these refer to the same "server"
     * entry.
     */
    private final static String VS_SERVER = "server";

    /**
     * initialContainerConfig looks for JVM options that begin with these prefixes followed by '='
     * and adds WEBUI_JAR to their comma-separated values.
     */
    private final static String TAGLIB_PROP =
        "-Dcom.sun.enterprise.taglibs";
    private final static String TAGLISTEN_PROP =
        "-Dcom.sun.enterprise.taglisteners";
    private final static String WEBUI_JAR = "webui.jar";

    /**
     * env is the property set given to setEnv, and most paths and ports come from it; asenv is
     * rebuilt from the asenv file by initialize and is read only for AS_NSS_BIN.
     */
    private Properties env = null;
    private Properties asenv = null;

    /**
     * All of these are filled by setEnv; confDir resolves to <domainPath>/<domainInst>/config and
     * holds the keystore, truststore and policy files.
     */
    private String domainPath = null;
    private String domainInst = null;
    private String httpPort = null;
    private String securePort = null;
    private String templateFileName = null;
    private String defaultWebXml = null;
    private String asInstallRoot = null;
    private String passwdFile = null;
    private String configBaseDir = null;
    private String consoleHome = null;
    private String consoleJavaHome = null;
    private String appBase = null;
    private String consoleBase = null;
    private String consoleLogDir = null;
    private String confDir = null;
    private String defaultFile = null;
    private String configFile = null;
   
    /**
     * containerCreated and containerStarted record the outcome of the asadmin commands run by this
     * object; they are not refreshed from the real server state except through statServer checks
     * in stopServer.
     */
    private boolean containerCreated = false;
    private boolean containerStarted = false;

    /**
     * Loaded in initialize from passwdFile; it supplies the admin name and the admin, keystore and
     * truststore passwords, and it writes and removes the temporary asadmin password files.
     */
    ConsoleConfigPasswordManager pswdmgr = null;

    /**
     * isConnected becomes true only after connectAdmin has stored connx, mDomainRoot,
     * domainConfig, configConfig and serverConfig, and disConnectAdmin clears it. Methods that use
     * these handles rely on it.
     */
    private boolean isConnected = false;
    private AppserverConnectionSource connx = null;
    private HandshakeCompletedListenerImpl mHandshakeCompletedListener;
    private DomainRoot mDomainRoot = null;
    private DomainConfig domainConfig = null;
    private ServerConfig serverConfig;
    private ConfigConfig configConfig;

    /**
     * initialize appends ".bat" to both names on Windows, or ".conf" to the asenv name otherwise,
     * before they are used to build paths.
     */
    private String asadminCmd = "asadmin";
    private String asenvFile = "asenv";

    /**
     * Needs setEnv first, because passwdFile and asInstallRoot come from it. A failure to load the
     * password file is rethrown with only its message.
     */
    public void initialize()
        throws ConsoleConfigException {
        try {
            pswdmgr = new ConsoleConfigPasswordManager(passwdFile);
            pswdmgr.load();
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Unexpected error from init: " + ex.getMessage());
        }

        // get the asenv info
        if (ConsoleConfigUtil.isWindows()) {
            asadminCmd += ".bat";
            asenvFile += ".bat";
        } else {
            asenvFile += ".conf";
        }
        // asenv file is at <install>/config/asenv.conf
        String asenvfile = asInstallRoot + File.separator + "config"
            + File.separator + asenvFile;
        // Each line of the form NAME=VALUE becomes a property. A line without '=' or with '=' in
        // the first column (index <= 0) is skipped. On Windows the name part must start with "set
        // "; otherwise getWinPropName returns null and the line is skipped.
        String asenvdata[] = ConsoleConfigUtil.readFile(asenvfile);
        asenv = new Properties();
        for (int i=0; i<asenvdata.length; i++) {
            String tmpstr = asenvdata[i];
            int index = tmpstr.indexOf("=");
            if (index <= 0) {
                continue;
            }
            String propName; 
            if (ConsoleConfigUtil.isWindows()) {
                propName = getWinPropName(tmpstr.substring(0, index));
            } else {
                propName = tmpstr.substring(0, index);
            }
            if (propName == null) {
                continue;
            }
            String propValue = "";
            // The value is everything after the first '=', with surrounding double quotes removed.
            // For example, AS_NSS_BIN="/opt/nss/bin" becomes AS_NSS_BIN -> /opt/nss/bin, and a
            // trailing '=' gives an empty value.
            if (index < tmpstr.length()) {
                propValue = stripQuotes(tmpstr.substring(index+1));
            }
            asenv.setProperty(propName, propValue);
        }
    }

    /**
     * Runs asadmin create-domain for domainInst under domainPath, then copies default-web.xml and
     * writes console.policy from the templates. A nonzero asadmin exit code is logged and returned
     * without copying anything. A second call on the same object throws once a creation has
     * succeeded.
     */
    public int createConsoleContainer()
        throws ConsoleConfigException {
        if ( containerCreated) {
            throw new ConsoleConfigException("Already created...");
        }

        // Create the SJSAS container instance
        StringBuffer sb = new StringBuffer();

        String mycmd = asInstallRoot + File.separator + "bin" + 
                               File.separator + asadminCmd;

        // userData holds the name, the admin password and the master password. The create-domain
        // file carries AS_ADMIN_ADMINPASSWORD and AS_ADMIN_MASTERPASSWORD, so no password appears
        // on the traced command line.
        String userData[] = getAdminUserAndPswd();
        String pswdFile = getTempPasswordFile(userData, PSWD_CREATE_DOMAIN);
        // The SSL port and the JMX port go into a single --domainproperties argument, joined with
        // ':'. For example, with securePort 6789 and a JMX port of 8686 this gives
        // "http.ssl.port=6789:domain.jmxPort=8686". If container_jmxport is missing, getJMXPort
        // returns -1 and -1 is sent.
        sb.append(mycmd).append(" create-domain").append(" --domaindir ")
          .append(domainPath).append(" --adminuser ").append(userData[0])
          .append(" --passwordfile ").append(pswdFile)
          .append(" --savemasterpassword ").append(" --adminport ")
          .append(getAdminPort()).append(" --instanceport ")
          .append(httpPort).append(" --domainproperties ")
          .append("http.ssl.port=").append(securePort).append(":")
          .append("domain.jmxPort=").append(getJMXPort()).append(" ")
          .append(domainInst);
        ConsoleConfigLog.trace(sb.toString());
        int rv = ConsoleConfigUtil.execCommand(sb.toString());
        // The password file is deleted before the exit code is checked, so it is removed whether
        // or not the domain was created.
        removeTempPasswordFile(pswdFile);
        if (rv != 0) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                    "Create domain failed with return code: " + rv);
            return rv;
        }

        // copy applications and libraries to the domain
        String tplDir = consoleHome + File.separator
                + ConsoleConfigConstants.SJSAS_TEMPLATE_SUBDIR;
        // confPath and confDir point to the same directory, because both are built from domainPath
        // and domainInst.
        String confPath = domainPath + File.separator
                + domainInst + File.separator + "config";
        ConsoleConfigUtil.copySystemRegnots(env, tplDir);

        // copy default_web.xml
        try {
            ConsoleConfigUtil.copyFile(tplDir + File.separator
                    + "default-web.xml", confPath + File.separator
                    + "default-web.xml");
        } catch (Exception ex) {
            throw new ConsoleConfigException("Problem creating new domain", ex);
        }

        // copy or create console.policy with environment specific data
        String policyFile = confDir + File.separator + "console.policy";
        // Any existing console.policy is deleted first, and the new one is rewritten from the
        // template using the env properties.
        copyTemplate(tplDir + File.separator + "console_policy.tpl", policyFile);

        containerCreated = true;
        return 0;
    }

    /**
     * Runs asadmin delete-domain. The console log directory is removed whatever the exit code, but
     * containerCreated is cleared only on success. The raw exit code is returned.
     */
    public int deleteConsoleContainer()
        throws ConsoleConfigException {
        // Delete the existing SJSAS container instance
        StringBuffer sb = new StringBuffer();
        String mycmd = asInstallRoot + File.separator + "bin" +
                           File.separator + asadminCmd;
        
        sb.append(mycmd).append(" delete-domain").append(" --domaindir ")
          .append(domainPath).append(" ").append(domainInst);
        int rv = ConsoleConfigUtil.execCommand(sb.toString());

        // remove the console log directory
        ConsoleConfigUtil.deleteFile(new File(consoleLogDir));

        if (rv == 0) {
            String instMsg = "container " + domainInst + " deleted...";
            ConsoleConfigLog.trace(instMsg);
            containerCreated = false;
        }
        return rv;
    }

    /**
     * Applies the setup steps that need a live admin connection and returns true when a change was
     * made that calls for a server restart. It throws unless both containerStarted and isConnected
     * are set, so call it after startServer("admin").
     */
    public boolean initialContainerConfig()
        throws ConsoleConfigException {
        // These fixups require admin capability
        boolean restartRequired = false;
        ConsoleConfigLog.trace("SJSAS: initial container configuration...");

        if (!containerStarted || !isConnected) {
            throw new ConsoleConfigException("sjsas initial processing: "
                    + "not connected in admin mode");
        }

        // set the default app to console
        try {
            HTTPServiceConfig hsConfig =
                    configConfig.getHTTPServiceConfig();
            // If the "server" virtual server is missing, the null dereference lands in the catch,
            // and this step only logs a warning rather than failing the whole setup.
            VirtualServerConfig vsConfig = (VirtualServerConfig) hsConfig.
                getVirtualServerConfigMap().get(VS_SERVER);
            vsConfig.setDefaultWebModule("console");
            restartRequired = true;
        } catch (Exception e) {
            ConsoleConfigLog.log(ConsoleConfigLog.WARN,
                    "Error setting console as the default webapp: "
                    + e.getMessage());
        }

        // fix up JVM Options to add taglib and taglisteners
        try {
            boolean jvmChanged = false;
            // addToPropertyValue returns null when webui.jar is already in the value, so on a
            // repeat run jvmChanged stays false and setJvmOptions is not called again. The array
            // is changed in place and written back whole.
            String[] optList = getJvmOptions();
            if (optList != null && optList.length > 0) {
                for (int i=0; i<optList.length; i++) {
                    String str = optList[i];
                    if (str.startsWith(TAGLIB_PROP + "=")) {
                        String newOpt = addToPropertyValue(str, WEBUI_JAR);
                        if (newOpt != null) {
                            optList[i] = newOpt;
                            jvmChanged = true;
                        }
                    } else if (str.startsWith(TAGLISTEN_PROP + "=")) {
                        String newOpt = addToPropertyValue(str, WEBUI_JAR);
                        if (newOpt != null) {
                            optList[i] = newOpt;
                            jvmChanged = true;
                        }
                    }
                }
            }
            if (jvmChanged) {
                setJvmOptions(optList);
                restartRequired = true;
            }
        } catch (Exception e) {
            throw new ConsoleConfigException(
                    "Error resetting JVM options for taglibs: "
                    + e.getMessage());
        }

        // read and check the server version
        try {
            // The version string is split on spaces and the text before the first dot of the last
            // token is parsed. For example, "Application Server 9.1" gives last token "9.1" and
            // major "9". The number is not kept; a missing server or a non-numeric major makes the
            // whole call throw.
            Map j2eeServerMap = mDomainRoot.getJ2EEDomain().getServerMap();
            J2EEServer service = (J2EEServer) j2eeServerMap.get(
                    serverConfig.getName());

            String serverVersion = service.getserverVersion();
            ConsoleConfigLog.log(ConsoleConfigLog.INFO,
                    "sjsas server version is \"" + serverVersion + "\"");
            String vtoks[] = serverVersion.split(" ");
            String lastTok = vtoks[vtoks.length - 1];
            int dot = lastTok.indexOf(".");
            String major;
            if (dot > 0) {
                major = lastTok.substring(0, dot);
            } else {
                major = lastTok;
            }
            Integer.parseInt(major);
        } catch (Exception e) {
            throw new ConsoleConfigException(
                    "Error reading server version: " + e.getMessage());
        }

        return restartRequired;
    }

    /**
     * In "admin" mode it starts the domain if this object has not started it, then connects over
     * JMX and realigns the listener addresses. In any other mode an open admin connection is only
     * dropped, and the server is left running. Otherwise the server is started if needed. It
     * returns the start-domain exit code, or 0 when nothing was run.
     */
    public int startServer(String mode)
        throws ConsoleConfigException {
        ConsoleConfigLog.trace("starting server in " + mode + " mode");
        int rv = 0;
        if (mode.equals("admin")) {
            if (containerStarted) {
                ConsoleConfigLog.trace("server is already up and running");
                if (!isConnected) {
                    ConsoleConfigLog.trace("connecting to DAS...");
                    connectAdmin();
                    // resetContainerAddress runs right after connecting, because it needs
                    // configConfig; it also runs when the server was already up but not yet
                    // connected.
                    resetContainerAddress();
                    ConsoleConfigLog.trace("connection done...");
                }
            } else {
                ConsoleConfigLog.trace("Server not running, starting server");
                rv = startContainer();
                if (rv != 0) {
                    String emsg = "Server start failed with return code: " + rv;
                    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, emsg);
                    // An admin-mode start failure throws after logging, whereas a failed user-mode
                    // start below only returns the nonzero code.
                    containerStarted = false;
                    throw new ConsoleConfigException("Failed to start server");
                }
                ConsoleConfigLog.trace("server started, connecting to DAS");
                containerStarted = true;
                connectAdmin();
                resetContainerAddress();
                ConsoleConfigLog.trace("connected to DAS");
            }
        } else {
            // user mode
            if (isConnected) {
                ConsoleConfigLog.trace("disconnecting from admin mode");
                disConnectAdmin();
            } else if (!containerStarted) {
                ConsoleConfigLog.trace("starting server in user mode");
                rv = startContainer();
                if (rv ==0) {
                    containerStarted = true;
                    ConsoleConfigLog.trace("server started in user mode");
                }
            }
        }
        return rv;
    }

    /**
     * If this object did not start the server, it pings first and skips the stop when the server
     * is not running, returning 0. containerStarted is cleared only when stop-domain returns 0.
     * waitState is not read here.
     */
    public int stopServer(boolean waitState) 
        throws ConsoleConfigException {
        int rv = 0;
        boolean isUp = true;

        ConsoleConfigLog.trace("stopping server");
        
        // check if server is up already, if not return...
        if (!containerStarted) {
            if (statServer() != ConsoleConfigConstants.STAT_RUNNING) {
                isUp = false;
                ConsoleConfigLog.trace("server not up, return 0");
            }
        }

        if (isUp) {
            // disconnect JMX so we can stop the server
            disConnectAdmin();

            ConsoleConfigLog.trace("server is up, stop server");
            StringBuffer sb = new StringBuffer();
            String mycmd = asInstallRoot + File.separator + "bin" +
                               File.separator + asadminCmd;
            sb.append(mycmd).append(" stop-domain").append(" --domaindir ")
              .append(domainPath).append(" ").append(domainInst);
            rv = ConsoleConfigUtil.execCommand(sb.toString());

            if (rv == 0) {
                ConsoleConfigLog.trace("server stopped normally");
                containerStarted = false;
            } else {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, 
                    "Server stop failed with return code: " + rv);
            }
        }

        return rv;
    }

    /**
     * A nonzero code from stopServer is returned without trying the start; otherwise the result of
     * startServer in the requested mode is returned.
     */
    public int restartServer(String mode)
        throws ConsoleConfigException {
        // Restart the server, check original server state for options
        int sState = stopServer(false);
        if (sState != 0) {
            return sState;
        }
        return startServer(mode);
    }

    /**
     * Maps the raw result of pingConsole onto the three console states; any code other than
     * running or refused becomes STAT_UNKNOWN.
     */
    public int statServer()
        throws ConsoleConfigException {
        int rv = ConsoleConfigUtil.pingConsole(env);
        int retval = 0;
        switch (rv) {
        case ConsoleConfigConstants.STAT_SERVER_RUNNING:
            retval = ConsoleConfigConstants.STAT_RUNNING;
            break;
        case ConsoleConfigConstants.STAT_SERVER_REFUSED:
            retval = ConsoleConfigConstants.STAT_STOPPED;
            break;
        default:
            retval = ConsoleConfigConstants.STAT_UNKNOWN;
        }
        return retval;
    }

    /**
     * Exports the "s1as" certificate from the domain keystore into confDir/s1as.cer and imports it
     * into the wccerts.jks truststore. The .cer file is deleted before and after, so only the
     * truststore keeps the certificate. It returns 0 or the first nonzero code from export or
     * import.
     */
    public int createCertificate()
        throws ConsoleConfigException {
        
        String alias = "s1as";

        // get keytool command and passwords
        String keytool = consoleJavaHome + File.separator + "bin"
                + File.separator + "keytool";
        String[] kpass = getKeyStoreAndPswd();
        String[] tpass = getTrustStoreAndPswd();

        // remove existing certificate
        String cFile = confDir + File.separator + alias + ".cer";
        File tmp = new File(cFile);
        if (tmp.exists()) {
            try {
                tmp.delete();
             } catch (Exception ex) {}
        }

        // export the certificate
        int retval = 0;
        // The JKS keystore is used when confDir/keystore.jks exists. Otherwise the certificate is
        // exported from the NSS store in confDir with certutil from the AS_NSS_BIN directory read
        // in initialize.
        File kstore = new File(kpass[0]);
        if (kstore.exists()) {
            retval = ConsoleConfigUtil.exportJKSCertificate(keytool, alias,
                cFile, kpass[0], kpass[1]);
         } else {
            // Try NSS keystore
            String nssTool = asenv.getProperty("AS_NSS_BIN")
                    + File.separator + "certutil";
            retval = ConsoleConfigUtil.exportNSSCertificate(nssTool, alias,
                    cFile, confDir);
        }

        if (retval == 0) {
            // import the certificate
            retval = ConsoleConfigUtil.importJKSCertificate(keytool, alias,
                cFile, tpass[0], tpass[1]);
        }

        // remove existing certificate
        if (tmp.exists()) {
            try {
                tmp.delete();
            } catch (Exception ex) {}
        }
        return retval;
    }

    /**
     * Does nothing if already connected. It connects as the stored admin user to the JMX port on
     * the loopback address, adding TLS parameters only when container_usetls is true. Any failure,
     * including a failed second attempt, is wrapped in ConsoleConfigException and leaves
     * isConnected false.
     */
    public void connectAdmin()
        throws ConsoleConfigException {

        if (isConnected) {
            ConsoleConfigLog.trace("Admin connect: already connected");
            return;
        }

        // connect to the admin server
        String host = getJMXHost();
        int port = getJMXPort();
        String[] up = getAdminUserAndPswd();
        String[] tpass = getTrustStoreAndPswd();
        boolean useTLS = isTLSEnabled();
        TLSParams tls = null;
        if (useTLS) {
            tls = createTLSParams(tpass[0], tpass[1]);
        }

        // exceptions from connectToDAS are wrapped for the caller
        try {
            ConsoleConfigLog.trace("Connecting to DAS, TLS set to " + useTLS);
            // A first failure is retried exactly once; the retry has no delay, and an exception
            // from it goes to the outer catch.
            try {
                connx = connectToDAS(host, port, up[0], up[1], tls);
            } catch (Exception exx) {
                ConsoleConfigLog.trace("first attempt failed, reconnecting...");
                connx = connectToDAS(host, port, up[0], up[1], tls);
                ConsoleConfigLog.trace("second attempt succeeded...");
            }

            ConsoleConfigLog.trace("connected to DAS, getting domain info");
            mDomainRoot = connx.getDomainRoot();
            domainConfig = mDomainRoot.getDomainConfig();
            // The "server-config" configuration and the "server" server config are the handles
            // every later listener, JVM and classpath call works on.
            configConfig =
                    (ConfigConfig) domainConfig.getConfigConfigMap().get(
                    "server-config");
            serverConfig =
                    (ServerConfig) domainConfig.getServerConfigMap().get(
                    VS_SERVER);
            isConnected = true;
            String instMsg = "Config server : " + serverConfig.getName();
            ConsoleConfigLog.trace(instMsg);
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error starting admin server: " + ex.getMessage());
        }
    }

    /**
     * Closes the JMX connector and clears connx and isConnected. A close failure is rethrown and
     * leaves isConnected true.
     */
    public void disConnectAdmin()
        throws ConsoleConfigException {
        if (!isConnected) {
            return;
        }
        try {
            if (connx != null) {
                connx.getJMXConnector(false).close();
                connx = null;
            }
            isConnected = false;
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error stopping admin server: " + ex.getMessage());
        }
    }

    /**
     * Builds one console web module per configured web module, skipping those whose object type is
     * "system-admin". It returns null rather than an empty array when there are none. Each name is
     * the context root without its leading '/'.
     */
    public ConsoleConfigWebModule[] listWebModules()
            throws ConsoleConfigException {
        Vector wmVec = new Vector();
        ConsoleConfigLog.trace("Listing web modules...");

        try {
            Map wmMap = domainConfig.getWebModuleConfigMap();
            if (wmMap != null) {
                Object[] keys = wmMap.values().toArray();
                for (int i = 0; i < keys.length; i++) {
                    ConsoleConfigWebModuleImpl wmod =
                            new ConsoleConfigWebModuleImpl();

                    WebModuleConfig wConf = (WebModuleConfig) keys[i];
                    String oType = wConf.getObjectType();
                    String name = wConf.getContextRoot();
                    if (name.startsWith("/")) {
                        name = name.substring(1);
                    }
                    
                    String appName = "";
                    String timestamp = "0";
                    boolean isSystem = false;
                    if (!oType.equalsIgnoreCase("system-admin")) {
                        // The description is parsed as "appName|system-or-user|timestamp", the
                        // format deployWebModule writes. For example,
                        // "console|system|1190000000000" gives appName console, system true and
                        // timestamp 1190000000000. A literal "null" timestamp becomes 0, and a
                        // description with fewer than three fields makes the listing fail.
                        String descr = wConf.getDescription();
                        if (descr != null && descr.length() > 0) {
                            StringTokenizer tk =
                                    new StringTokenizer(descr, "|");
                            appName = tk.nextToken();
                            String isSys = tk.nextToken();
                            if (isSys != null && isSys.equals("system")) {
                                isSystem = true;
                            }

                            timestamp = tk.nextToken();
                            if (timestamp == null || timestamp.equals("null")) {
                                timestamp = "0";
                            }
                        }

                        wmod.setContextPathName(name);
                        wmod.setAppName(appName);
                        wmod.setSystem(isSystem);
                        wmod.setTimestamp(Long.parseLong(timestamp));

                        String loc = wConf.getLocation();
                        // Locations holding template tokens are resolved against the server
                        // config, so callers get a real path.
                        if (serverConfig.isTemplateString(loc)) {
                            loc = serverConfig.resolveTemplateString(loc);
                            wmod.setLocation(loc);
                        } else {
                            wmod.setLocation(loc);
                        }
                        wmod.setEnabled(wConf.getEnabled());

                        wmVec.add(wmod);
                    } else {
                        String txt = "List web modules: excluding admin "
                                + "module: " + name;
                        ConsoleConfigLog.trace(txt);
                    }
                }
            }
        } catch (Exception ex) {
            throw new ConsoleConfigException("Problem listing web modules", ex);
        }

        if (wmVec.size() > 0) {
            ConsoleConfigLog.trace("non zero list of web modules...");
            ConsoleConfigWebModule[] cwm =
                    new ConsoleConfigWebModule[wmVec.size()];
            for (int i = 0; i < wmVec.size(); i++) {
                cwm[i] = (ConsoleConfigWebModule) wmVec.elementAt(i);
            }
            return cwm;
        }

        return null;
    }

    /**
     * Deploys an exploded directory under the module's context path through the deployment
     * manager. It waits for the notification listener to report completion, then links the module
     * to the "server" target and stores the description. On any failure it tries to undeploy and
     * throws. The listener is removed in the finally block in every case.
     */
    public void deployWebModule(ConsoleConfigWebModule cwm)
            throws ConsoleConfigException {

        int IDLE_SLEEP_INTERVAL = 1000;

        String target = VS_SERVER;
        String cPathName = cwm.getContextPathName();
        String deployPath = cwm.getLocation();

        DeploymentSourceImpl dDesc = null;
        DeploymentMgr deploymentMgr = null;
        // register a notification listener for the deploy token,
        //  remember to remove listener when finished.
        deploymentMgr = mDomainRoot.getDeploymentMgr();
        // The listener is tied to the deploy token and registered before startDeploy, so the
        // completion notification cannot be missed.
        Object token = deploymentMgr.initDeploy();

        MwaNotificationListener deployListener =
                new MwaNotificationListener(token);
        deploymentMgr.addNotificationListener(
                    deployListener, null, null);

        // deployment options
        Map depOpts = new HashMap();
        // The module is deployed with Enable set to false. The enabled state the caller asked for
        // is applied afterwards to the deployed item reference.
        depOpts.put("X-DeploymentMgr.Cascade",      "true");
        depOpts.put("X-DeploymentMgr.Verify",       "false");
        depOpts.put("X-DeploymentMgr.Force",        "true");
        depOpts.put("X-DeploymentMgr.Enable",       "false");
        depOpts.put("X-DeploymentMgr.AvailabilityEnabled",
                                             "false");
        depOpts.put(
            "X-DeploymentMgr.ContextRoot", cwm.getContextPathName());
        depOpts.put(
            "X-DeploymentMgr.GenerateRMIStubs", "true");
        depOpts.put(
            "X-DeploymentMgr.Name", cPathName);

        String instMsg = "deploying app: " + cPathName;
        ConsoleConfigLog.trace(instMsg);

        // deploy the module as an exploded directory
        depOpts.put(
            "directorydeployed", "true");

        // try deploy
        try {
            dDesc = new DeploymentSourceImpl(
                deployPath, true, new String[1], new String[1], new String[1],
                    new HashMap());

            deploymentMgr.startDeploy(token, dDesc.asMap(), null, depOpts);

            // check for completion, we jump out of this
            //  loop even on partial deployments
            while (!deployListener.isCompleted()) {
                try {
                    ConsoleConfigLog.trace("deploy: waiting for deploy of "
                                + dDesc);
                    Thread.sleep(IDLE_SLEEP_INTERVAL);
                } catch (InterruptedException ie) {
                }
            }

            DeploymentStatus ds = deployListener.getDeploymentStatus();
            String sStatStr = getStageStatusString(ds.getStageStatus());
            ConsoleConfigLog.trace(
                        "Deployment result: " + sStatStr);
            // A stage throwable, even alongside a warning status, is turned into an exception so
            // that the catch below undeploys the module.
            Throwable t = ds.getStageThrowable();
            if (t != null) {
                throw new Exception(t);
            }

            // associate the new app with the default virtual server
            StandaloneServerConfig stdSCfg =
                    (StandaloneServerConfig) domainConfig
                    .getStandaloneServerConfigMap().get(VS_SERVER);
            // Creating the reference under the standalone "server" ties the module to that server;
            // without it the module is deployed but not bound to any target.
            DeployedItemRefConfig dir =
                    stdSCfg.createDeployedItemRefConfig(cwm.getContextPathName());

            ConsoleConfigLog.trace("enabled state during deploy: "
                    + cwm.isEnabled());
            dir.setEnabled(cwm.isEnabled());

            // Set virtual servers so we see the app in AS client UI.
            dir.setVirtualServers(target);

            // record app name, system flag and timestamp in the
            // module description
            Map wModConfigMap = domainConfig.getWebModuleConfigMap();
            if (wModConfigMap != null) {
                WebModuleConfig wConf = (WebModuleConfig)
                        wModConfigMap.get(cPathName);

                // The description written here is the one listListModules parses back, for example
                // "myapp|user|0". The module config itself is marked enabled; the reference keeps
                // the state the caller asked for.
                String descr = cwm.getAppName() + "|"
                        + (cwm.isSystem() ? "system" : "user") + "|"
                        + cwm.getTimestamp();
                wConf.setDescription(descr);
                wConf.setObjectType("user");
                wConf.setEnabled(true);
            }

            // Set the new default webapp to be the console
            if (cPathName.equals("console")) {
                try {
                    HTTPServiceConfig hsConfig =
                        configConfig.getHTTPServiceConfig();
                    VirtualServerConfig vsConfig = (VirtualServerConfig)
                        hsConfig.getVirtualServerConfigMap().get(VS_SERVER);
                    vsConfig.setDefaultWebModule("console");
                } catch (Exception e) {
                    ConsoleConfigLog.log(ConsoleConfigLog.WARN,
                        "Error setting console as the default webapp: "
                        + e.getMessage());
                }
            }

        } catch (Exception e) {
            // undeploy a partially deployed module
            ConsoleConfigLog.trace(
                    "Webapp was partially deployed; undeploy");
            try {
                // The undeploy is best effort. Its own failure is only logged, so the caller
                // always gets the original deploy error.
                undeployWebModule(cwm.getContextPathName());
            } catch (Exception ex) {
                String emsg = "exception undeploying "
                    + cwm.getContextPathName()
                    + " which was partially deployed: " + ex.getMessage();
                ConsoleConfigLog.log(ConsoleConfigLog.INFO, emsg);
            }

            throw new ConsoleConfigException(
                "Problem deploying module: " + cwm.getContextPathName()
                + ". The module has been undeployed.", e);
        } finally {
            try {
                deploymentMgr.removeNotificationListener(deployListener);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Removes the "server" reference to the module before undeploying it, since the reference
     * points at the module. The status message becomes the exception text when the undeploy
     * reports a throwable.
     */
    public void undeployWebModule(String name)
            throws ConsoleConfigException {

        if (name == null) {
            throw new ConsoleConfigException(
                    "module name cannot be null");
        }
        String instMsg = "undeploying app: " + name;
        ConsoleConfigLog.trace(instMsg);

        StandaloneServerConfig stdSCfg =
                (StandaloneServerConfig) domainConfig
                .getStandaloneServerConfigMap().get(VS_SERVER);
        stdSCfg.removeDeployedItemRefConfig(name);
        stdSCfg.getDeployedItemRefConfigMap();

        DeploymentStatus ds = DeploymentSupport.mapToDeploymentStatus(
                mDomainRoot.getDeploymentMgr().undeploy(name, null));
        String sStatStr = getStageStatusString(ds.getStageStatus());

        ConsoleConfigLog.trace("Undeployment result: " + sStatStr);
        ConsoleConfigLog.trace("status message: "
            + ds.getStageStatusMessage());
        Throwable t = ds.getStageThrowable();
        if (t != null) {
            throw new ConsoleConfigException(
                ds.getStageStatusMessage(), new Exception(t));
        }
    }

    /**
     * Looks the module up by name in the web module map. An unknown name produces a null
     * dereference, which is rethrown as "could not enable webmodule". An already enabled module is
     * left untouched.
     */
    public void enableWebModule(String name)
            throws ConsoleConfigException {

        if (name == null) {
            throw new ConsoleConfigException("module name cannot be null");
        }
        try {
            Map wModConfigMap = domainConfig.getWebModuleConfigMap();
            WebModuleConfig wConf = (WebModuleConfig)
                    wModConfigMap.get(name);
            if (!wConf.getEnabled()) {
                wConf.setEnabled(true);
            }
        } catch (Exception e) {
            throw new ConsoleConfigException(
                "could not enable webmodule: " + name, e);
        }
    }

    /**
     * The reverse of enableWebModule: an unknown name fails the same way, and an already disabled
     * module is left as it is.
     */
    public void disableWebModule(String name)
            throws ConsoleConfigException {

        if (name == null) {
            throw new ConsoleConfigException("module name cannot be null");
        }
        try {
            Map wModConfigMap = domainConfig.getWebModuleConfigMap();
            WebModuleConfig wConf = (WebModuleConfig)
                    wModConfigMap.get(name);
            if (wConf.getEnabled()) {
                wConf.setEnabled(false);
            }
        } catch (Exception e) {
            throw new ConsoleConfigException(
                "could not disable webmodule: " + name, e);
        }
    }

    /**
     *  Stop and start an application.
     *  @param  name    the context path of the application
     */
    public void reloadWebModule(String name)
        throws ConsoleConfigException {

        // Both steps go through the J2EEServer whose name matches serverConfig, so this needs an
        // admin connection. A stop failure prevents the start.
        stopWebModule(name);
        startWebModule(name);
    }

    /**
     * Copies name, port, acceptor threads, enabled and security flags and the default virtual
     * server from the named HTTP listener. An unknown name throws instead of returning null.
     */
    public ConsoleConfigHttpListener getHttpListener(String listenerName)
        throws ConsoleConfigException {

        if (listenerName == null) {
            throw new ConsoleConfigException("listener name cannot be null");
        }

        HTTPListenerConfig hl =
                (HTTPListenerConfig) configConfig.getHTTPServiceConfig().
                getHTTPListenerConfigMap().get(listenerName);
        ConsoleConfigHttpListener cl = null;
        if (hl != null) {
            cl = new ConsoleConfigHttpListenerImpl(
                    hl.getName(),
                    hl.getPort(),
                    hl.getAcceptorThreads(),
                    hl.getEnabled(),
                    hl.getSecurityEnabled(),
                    hl.getDefaultVirtualServer());

        } else {
            throw new ConsoleConfigException(
                "HTTP listener " + listenerName + " not found");
        }

        return cl;
    }

    /**
     * The listener ID decides the path. An existing listener has every attribute overwritten;
     * otherwise a new listener is created bound to 0.0.0.0. The port must parse as an integer, and
     * any error is wrapped.
     */
    public void setHttpListener(ConsoleConfigHttpListener chl)
        throws ConsoleConfigException {

        try {
            HTTPServiceConfig hsConf =
                    configConfig.getHTTPServiceConfig();

            // if this is an existing listener do a setup
            // otherwise, do create listener
            HTTPListenerConfig hl =
                    (HTTPListenerConfig) hsConf.
                    getHTTPListenerConfigMap().get(
                    chl.getListenerID());
            if (hl != null) {
                hl.setPort(chl.getListenerPort());
                hl.setAcceptorThreads(
                    chl.getAcceptorThreadCount());
                hl.setEnabled(chl.isListenerEnabled());
                hl.setSecurityEnabled(chl.isListenerSecure());
                hl.setDefaultVirtualServer(
                    chl.getDefaultVirtualServerName());
            } else {
                Map propVal = new HashMap();
                propVal.put("Enabled", String.valueOf(
                    chl.isListenerEnabled()));
                propVal.put("SecurityEnabled", String.valueOf(
                    chl.isListenerSecure()));
                propVal.put("AcceptorThreads",
                    chl.getAcceptorThreadCount());

                hsConf.createHTTPListenerConfig(chl.getListenerID(),
                    "0.0.0.0", Integer.parseInt(chl.getListenerPort()),
                    chl.getDefaultVirtualServerName(), "", propVal);
            }
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "error setting new HTTP listener", ex);
        }
    }

    /**
     * The virtual server's comma-separated listener list and host list are split into arrays. Each
     * listener is loaded through getHttpListener, so a single unknown listener name makes the
     * whole call throw.
     */
    public ConsoleConfigVirtualServer getVirtualServer(String serverName)
        throws ConsoleConfigException {

        if (serverName == null) {
            throw new ConsoleConfigException(
                "virtual server name cannot be null");
        }

        VirtualServerConfig vs =
                (VirtualServerConfig) configConfig.getHTTPServiceConfig().
                getVirtualServerConfigMap().get(serverName);

        ConsoleConfigVirtualServer cvs = null;
        if (vs != null) {
            // For example, listeners "http-listener-1,http-listener-2" give a two-element array in
            // that order.
            StringTokenizer tk =
                    new StringTokenizer(vs.getHTTPListeners(), ",");
            ConsoleConfigHttpListener[] arr =
                    new ConsoleConfigHttpListener[tk.countTokens()];
            for (int i=0; tk.hasMoreTokens(); i++) {
                arr[i] = getHttpListener(tk.nextToken());
            }
            tk = new StringTokenizer(vs.getHosts(), ",");
            String[] vsHosts = new String[tk.countTokens()];
            for (int i=0; tk.hasMoreTokens(); i++) {
                vsHosts[i] = tk.nextToken();
            }

            cvs = new ConsoleConfigVirtualServerImpl(serverName,
                arr, vs.getDocRoot(), vs.getLogFile(), vs.getState(), vsHosts);
        } else {
            throw new ConsoleConfigException(
                "virtual server " + serverName + " not configured");
        }

        return cvs;
    }

    /**
     * Updates the named virtual server if it exists. Otherwise it creates one, passing the
     * listeners, state, docroot and access log as properties. Any failure is wrapped.
     */
    public void setVirtualServer(ConsoleConfigVirtualServer vs)
        throws ConsoleConfigException {

        try {
            HTTPServiceConfig hsConf =
                    configConfig.getHTTPServiceConfig();
            VirtualServerConfig vsConf = (VirtualServerConfig)
                    hsConf.getVirtualServerConfigMap().get(vs.getVirtualServerID());

            if (vsConf != null) {
                vsConf.setDocRoot(vs.getDocRoot());
                vsConf.setHosts(vs.getVirtualServerHosts().toString());
                vsConf.setHTTPListeners(vs.getHTTPListenerNames());
                vsConf.setLogFile(vs.getAccessLog());
                vsConf.setState(vs.getVirtualServerState());
            } else {
                Map propVal = new HashMap();
                propVal.put("HTTPListeners",
                    vs.getHTTPListenerNames());
                propVal.put("State",
                    vs.getVirtualServerState());

                propVal.put("property.docroot",
                    vs.getDocRoot());
                propVal.put("property.accesslog",
                    vs.getAccessLog());
                hsConf.createVirtualServerConfig(
                    vs.getVirtualServerID(),
                    vs.getVirtualServerHosts().toString(),
                    propVal);
            }
            return;
        } catch (Exception ex) {
            throw new ConsoleConfigException("Exception while setting VS", ex);
        }
    }

    /**
     * Splits the Java config's native library path suffix on ':'. For example, "/a/lib:/b/lib"
     * gives {"/a/lib", "/b/lib"}; a null suffix gives an empty array.
     */
    public String[] getNativeLibraryPaths()
        throws ConsoleConfigException {
        String[] rslt = new String[0];
        String psr = configConfig.getJavaConfig().
                getNativeLibraryPathSuffix();
        if (psr != null) {
            rslt = psr.split(":");
        }
        return rslt;
    }

    /**
     * Joins the entries with ':' without a trailing separator. For example, {"/a", "/b"} becomes
     * "/a:/b", and an empty array stores "". It always returns true.
     */
    public boolean setNativeLibraryPaths(String[] libs)
        throws ConsoleConfigException {
        String nullStr = "";
        boolean first = true;
        for (int i=0; i<libs.length; i++) {
            if (!first) {
                nullStr += ":";
            }
            nullStr += libs[i];
            first = false;
        }

        configConfig.getJavaConfig().setNativeLibraryPathSuffix(nullStr);
        return true;
    }

    /**
     * Returns the live option array from the Java config; initialContainerConfig edits it and
     * passes it back through setJvmOptions.
     */
    public String[] getJvmOptions()
        throws ConsoleConfigException {
        return configConfig.getJavaConfig().getJVMOptions();
    }

    public boolean setJvmOptions(String[] optList)
        throws ConsoleConfigException {
        configConfig.getJavaConfig().setJVMOptions(optList);
        return true;
    }
    
    public ConsoleConfigLoginModule[] listLoginModules(String serviceName)
            throws ConsoleConfigException {

        // Always throws; login modules cannot be listed through this container.
        throw new ConsoleConfigException("Not yet implemented!");
    }

    /**
     * Adds the login service to login.conf in the domain config directory and rejects a null or
     * empty module list before touching the file.
     */
    public void createLoginServiceDefinition(String serviceName, 
            ConsoleConfigLoginModule[] loginModules)
        throws ConsoleConfigException {

        if (!(loginModules != null
            && loginModules.length != 0)) {
            throw new ConsoleConfigException("null or empty loginmodule list");
        }

        String path = domainPath + File.separator + domainInst
                + File.separator + "config";
        String fName = "login.conf";
        ConsoleConfigUtil.addLoginServiceDefinition(
                serviceName, loginModules, path, fName);
    }

    /**
     * The classpath suffix is split on the literal "${path.separator}" token. For example,
     * "${com.sun.aas.installRoot}/lib/a.jar${path.separator}/x/b.jar" gives two entries, and the
     * first has its template resolved. Any error is rethrown with its message only.
     */
    public String[] listSharedJars()
            throws ConsoleConfigException {
        try {
            String classpath = configConfig.getJavaConfig().
                    getClasspathSuffix();
            String[] jars = null;
            try {
                // Both the classpath and the token are URL-encoded first, so the '$', '{' and '}'
                // of the token become plain %XX text that split can match. Each piece is then
                // decoded back to its original form.
                String encClpath = URLEncoder.encode(classpath, "UTF-8");
                String enctoken = URLEncoder.encode("${path.separator}",
                        "UTF-8");
                jars = encClpath.split(enctoken);
            } catch (UnsupportedEncodingException uee) {
                jars = classpath.split("${path.separator}");
            }
            for (int j=0; j<jars.length; j++) {
                jars[j] = URLDecoder.decode(jars[j], "UTF-8");
                if (serverConfig.isTemplateString(jars[j])) {
                    jars[j] = serverConfig.resolveTemplateString(jars[j]);
                }
            }
            return jars;
        } catch (Exception ex) {
            throw new ConsoleConfigException(ex.getMessage());
        }
    }

    public void addSharedJars(String[] jars)
            throws ConsoleConfigException {

        if (!(jars != null)) {
            throw new ConsoleConfigException("empty jar list");
        }
        JavaConfig jtc = configConfig.getJavaConfig();

        String classpath = jtc.getClasspathSuffix();
        boolean firstJar = ((classpath.length() == 0) ? true : false);
        for (int i=0; i<jars.length; i++) {
            if (jars[i].endsWith(".jar")) {
                ConsoleConfigLog.trace("ADDING JAR: " + jars[i]);
                String jarPath = getJarPath(jars[i]);
                // A wildcard whose directory is missing expands to "", and it is skipped so no
                // empty classpath element is added.
                if (jarPath.length() == 0) {
                    continue;
                }

                // construct the jar path without extra separators
                if (!firstJar) {
                    classpath = classpath.concat(File.pathSeparator);
                }
                classpath = classpath.concat(jarPath);
                firstJar = false;
            }
        }
        jtc.setClasspathSuffix(classpath);
    }

    /**
     * Replaces the whole classpath suffix. Unlike addSharedJars it keeps entries that do not end
     * in ".jar", such as directories, unchanged, and it still expands "*.jar" wildcards.
     */
    public void setSharedJars(String[] clPaths)
            throws ConsoleConfigException {

        if (!(clPaths != null)) {
            throw new ConsoleConfigException("empty jar list");
        }
        JavaConfig jtc = configConfig.getJavaConfig();
        StringBuffer buf = new StringBuffer();

        // iterate through the set of elements in the classpaths that could
        // either be jars or directories of jars and set the finalpath so that
        // it consists of a set of jars.
        boolean firstItem = true;
        for (int i=0; i<clPaths.length; i++) {
            String fullPath = getJarPath(clPaths[i]);
            if (fullPath.length() == 0) {
                continue;
            }
            // finalpath consisting of a set of jars, separated by a single
            // path separator
            if (!firstItem) {
                buf.append(File.pathSeparator);
            }
            buf.append(fullPath);
            firstItem = false;
        }

        ConsoleConfigLog.trace("final classpath: " + buf.toString());
        jtc.setClasspathSuffix(buf.toString());
    }

    private String getJarPath(String clean) {
        ConsoleConfigLog.trace("start getJarPath with input: " + clean);
        // if the input does not end in the folder wildcard "<sep>*.jar",
        // return it unchanged since the caller is not requesting a full
        // listing of all the jars in this folder.
        if (!clean.endsWith(File.separator + "*.jar")) {
            return clean;
        }

        String decPath = clean.substring(0,
                (clean.length() - (File.separator + "*.jar").length()));

        // if the start scan point is empty, start at root
        String scanPath = decPath;
        if (decPath.length() == 0) {
            scanPath = File.separator;
        }  
        File pDIr = new File(scanPath);
        if (!pDIr.exists()) {
            return "";
        }
        String jarList[] = pDIr.list();
        StringBuffer buf = new StringBuffer(256);
        boolean first = true;
        for (int pi=0; pi<jarList.length; pi++) {
            if (jarList[pi].endsWith(".jar")) {
                String jPath = decPath + File.separator + jarList[pi];
                if (!first) 
                    buf.append(File.pathSeparator);
                buf.append(jPath);
                first = false;
            }
        }
        ConsoleConfigLog.trace("end getJarPath with output: " + buf.toString());

        return buf.toString();            
    }

    /**
     * Needs the server running, because update-file-user talks to the admin port on the local host
     * name with --secure. The password file carries the old password as AS_ADMIN_PASSWORD and the
     * new one as AS_ADMIN_USERPASSWORD, and it is removed before the exit code is checked.
     */
    public void resetAdminPassword(String adminUser, String oldPass,
            String newPass)
            throws ConsoleConfigException {

        if (statServer() != ConsoleConfigConstants.STAT_RUNNING) {
            throw new ConsoleConfigException("Console server must be running");
        }

        String[] pwList = {adminUser, oldPass, newPass};
        String pswdFile = getTempPasswordFile(pwList, PSWD_CHANGE_ADMIN);
        StringBuffer cmd = new StringBuffer();
        cmd.append(asInstallRoot + File.separator + "bin" + File.separator
            + asadminCmd).append(" update-file-user")
            .append(" --user ").append(adminUser)
            .append(" --passwordfile ").append(pswdFile)
            .append(" --host ").append(getAdminHost())
            .append(" --port ").append(getAdminPort())
            .append(" --secure ").append(" --authrealmname admin-realm ")
            .append(adminUser);

        int rv = ConsoleConfigUtil.execCommand(cmd.toString());
        removeTempPasswordFile(pswdFile);
        if (rv != 0) {
            throw new ConsoleConfigException(
                "Error changing AS admin password: " + rv);
        }
    }

    /**
     * Needs the server stopped. It does not change the password: it prints the
     * change-master-password command for the operator to run. oldPass and newPass are not passed
     * to it.
     */
    public void resetKeystorePassword(String oldPass, String newPass)
            throws ConsoleConfigException {

        if (statServer() == ConsoleConfigConstants.STAT_RUNNING) {
            throw new ConsoleConfigException("Console server must be stopped");
        }

        StringBuffer cmd = new StringBuffer();

        cmd.append(asInstallRoot + File.separator + "bin" +
                   File.separator + "asadmin ")
           .append("change-master-password").append(" --domaindir ")
           .append(domainPath).append(" ")
           .append(domainInst);

        String theCmd = cmd.toString();
        System.out.println("");
        System.out.println("The console is using the Application Server "
                           + "container.");
        System.out.println("Execute the following command to complete "
                           + "the change:");
        System.out.println("   " + theCmd);
        System.out.println("");
    }

    /**
     * Changes the password of the wccerts.jks truststore in the domain config directory through
     * the password manager.
     */
    public void resetTruststorePassword(String oldPass, String newPass)
            throws ConsoleConfigException {

        String cPath = confDir + File.separator + "wccerts.jks";
        ConsoleConfigPasswordManager.resetStorePassword(cPath, oldPass, newPass);
    }

    /**
     * A null argument is ignored. Each property read with trim, such as console_home and
     * container_home, must be present, or trim fails. Every path field used by the other methods
     * comes from here.
     */
    public void setEnv(Properties p) {
        if (p != null) {
            env = p;

            // keeping some of the primary variables for convenience
            consoleHome = env.getProperty("console_home").trim();
            domainPath = env.getProperty("console_dombase").trim();
            domainInst = env.getProperty("console_instance").trim();
            httpPort = env.getProperty("console_httpport").trim();
            securePort = env.getProperty("console_httpsport").trim();
            templateFileName = consoleHome
                + File.separator
                + ConsoleConfigConstants.SJSAS_TEMPLATE_SUBDIR 
                + File.separator + "domain.xml.tpl";
            defaultWebXml = consoleHome
                + File.separator
                + ConsoleConfigConstants.SJSAS_TEMPLATE_SUBDIR
                + File.separator + "default-web.xml";
            asInstallRoot = env.getProperty("container_home").trim();
            configBaseDir = env.getProperty("console_conf").trim();
            consoleJavaHome = env.getProperty("java_home").trim();
            appBase = env.getProperty("console_appbase").trim();
            consoleBase = env.getProperty("console_base").trim();
            confDir = domainPath + File.separator + domainInst 
                + File.separator + "config";
            defaultFile = "default.properties";
            configFile = "service.properties";
            consoleLogDir = env.getProperty("console_log").trim()
                + File.separator + domainInst;
            passwdFile = configBaseDir + File.separator + domainInst
                + File.separator + ".pswd";
        }
    }

    /**
     * common utility routine to process template files into their
     * destination files
     */
    private void copyTemplate(String srcFile, String destFile) 
            throws ConsoleConfigException {
        try {
            // remove destination file if it exists.
            File ftemp = new File(destFile);
            // Any existing destination file is removed first, so the template rewrite always
            // produces a fresh file.
            if (ftemp.exists()) ftemp.delete();
            TemplateRewriter trw = new TemplateRewriter();
            TemplateCallbackImpl tCbk = new TemplateCallbackImpl(env);
            trw.copyTemplate(srcFile, destFile, tCbk);
        } catch (Exception ti) {
            throw new ConsoleConfigException(
                    "impl_err_02", srcFile, destFile, ti.getLocalizedMessage());
        }
    }

    // return the JMX host name/ip address
    private String getJMXHost() {
        // JMX connections always go to the loopback address, so connectAdmin reaches only a domain
        // on this machine.
        return "127.0.0.1";
    }

    // return host name for admin port
    private String getAdminHost() {
        // The local host name is used for the admin port in update-file-user. It falls back to
        // "localhost" when it cannot be resolved.
        String hName = "localhost";
        try {
            hName = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            ConsoleConfigLog.trace(
                "Error getting host name, using \"localhost\"");
        }

        return hName;
    }

    // get the admin port number for remote connections
    private int getAdminPort() {
        // A missing or non-numeric container_adminport is logged and -1 is returned rather than
        // thrown, so the -1 ends up in the asadmin command.
        int port = -1;
        try {
            port = Integer.parseInt(env.getProperty("container_adminport"));
        } catch (Exception ex) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                "Error getting admin port: " + ex.getMessage());
        }
        return port;
    }

    // get the JMX port number for local connections
    private int getJMXPort() {
        // Same rule as getAdminPort, for container_jmxport; -1 reaches both create-domain and the
        // JMX connection.
        int port = -1;
        try {
            port = Integer.parseInt(env.getProperty("container_jmxport"));
        } catch (Exception ex) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                "Error getting JMX port: " + ex.getMessage());
        }
        return port;
    }

    // returns index 0 = user name, index 1 = admin password and index 2
    // = master password
    private String[] getAdminUserAndPswd()
            throws ConsoleConfigException {
        // The master password slot holds the keystore password. Any missing value throws, so
        // callers can rely on all three entries being non-null.
        String[] pswds = new String[3];
        pswds[0] = null;
        pswds[1] = null;
        pswds[2] = null;

        try {
            pswds[0] = pswdmgr.getValue("admin_name");
            pswds[1] = pswdmgr.getValue("admin_pswd");
            pswds[2] = pswdmgr.getValue("keystore_pswd");
            if (pswds[0] == null || pswds[1] == null || pswds[2] == null) {
                throw new ConsoleConfigException("Admin password info not set");
            }
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error getting admin password: " + ex.getMessage());
        }

        return pswds;
    }

    /**
     * Returns the path of keystore.jks in confDir together with the keystore password, and throws
     * when the password is not stored.
     */
    private String[] getKeyStoreAndPswd()
            throws ConsoleConfigException {
        String kPath = null;
        String kpswd = null;
        String[] kdata = new String[2];
        kdata[0] = null;
        kdata[1] = null;

        try {
            kPath = confDir + File.separator + "keystore.jks";
            kpswd = pswdmgr.getValue("keystore_pswd");
            if (kpswd == null) {
                throw new ConsoleConfigException("Keystore password not set");
            }
            kdata[0] = kPath;
            kdata[1] = kpswd;
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error getting keystore password: " + ex.getMessage());
        }

        return kdata;
    }

    /**
     * Returns the path of wccerts.jks in confDir together with the truststore password, used both
     * for TLS to the server and as the certificate import target.
     */
    private String[] getTrustStoreAndPswd()
            throws ConsoleConfigException {
        String tPath = null;
        String tpswd = null;
        String[] tdata = new String[2];
        tdata[0] = null;
        tdata[1] = null;

        try {
            tPath = confDir + File.separator + "wccerts.jks";
            tpswd = pswdmgr.getValue("truststore_pswd");
            if (tpswd == null) {
                throw new ConsoleConfigException("Truststore password not set");
            }
            tdata[0] = tPath;
            tdata[1] = tpswd;
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error getting truststore password: " + ex.getMessage());
        }

        return tdata;
    }

    // writes the passwords needed by the given asadmin command type
    // into a temporary password file and returns its path
    private String getTempPasswordFile(String data[], int pType)
            throws ConsoleConfigException {
        // data[1] and data[2] mean different things per type: admin and master password for the
        // start and create types, old and new user password for the change type. An unknown type
        // writes only AS_ADMIN_ADMINPASSWORD.
        HashMap setItems = new HashMap();

        switch (pType) {
        case PSWD_ADMIN_COMMAND:
            setItems.put(AS_ADMIN_PASSWORD, data[1]);
            setItems.put(AS_ADMIN_MASTERPASSWORD, data[2]);
            break;
        case PSWD_CREATE_DOMAIN:
            setItems.put(AS_ADMIN_ADMINPASSWORD, data[1]);
            setItems.put(AS_ADMIN_MASTERPASSWORD, data[2]);
            break;
        case PSWD_CHANGE_ADMIN:
            setItems.put(AS_ADMIN_PASSWORD, data[1]);
            setItems.put(AS_ADMIN_USERPASSWORD, data[2]);
            break;
        default:
            setItems.put(AS_ADMIN_ADMINPASSWORD, data[1]);
        }

        // temp password file is kept at <console_base>/tmp
        String tempDir = consoleBase + File.separator + "tmp";
        return pswdmgr.createTempPasswordFile(tempDir, setItems);
    }

    private void removeTempPasswordFile(String tName) {
        pswdmgr.removeTempPasswordFile(tName);
    }

    /**
     * A missing container_usetls fails at trim and is logged, giving false. Any value other than
     * "true", in any case, also gives false.
     */
    private boolean isTLSEnabled() {
        boolean useTLS = false;
        try {
            useTLS = Boolean.valueOf(env.getProperty("container_usetls").trim())
                    .booleanValue();
        } catch (Exception ex) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                    "sjas_err_01" + ex.getMessage());
        }

        return useTLS;
    }

    /**
     * The handshake listener is also kept in mHandshakeCompletedListener; the trust manager checks
     * the server certificate against the given truststore file and password.
     */
    private TLSParams createTLSParams(String fname, String pswd) {
        File trustStoreFile = new File(fname);
        char[] trustStorePass = pswd.toCharArray();
        mHandshakeCompletedListener = new HandshakeCompletedListenerImpl();
        TrustStoreTrustManager trustManager = new TrustStoreTrustManager(
            trustStoreFile, trustStorePass);
        trustManager.setPrompt(true);
        return new TLSParams(trustManager, mHandshakeCompletedListener);
    }

    /**
     * getJMXConnector(false) is called here so that connection failures surface inside this
     * method, which lets connectAdmin retry. The password is masked in the trace text.
     */
    private AppserverConnectionSource connectToDAS(String host, int port,
            String user, String pswd, TLSParams tls)
            throws IOException {

        String info = "host=" + host + ", port=" + port
                + ", user=" + user + ", password=****"
                + ", tls=" + (tls != null);
        ConsoleConfigLog.trace("Connecting to DAS: " + info);
        AppserverConnectionSource conn = new AppserverConnectionSource(
            "sun-as-rmi", host, port, user, pswd,
            tls, null);
        conn.getJMXConnector(false);
        ConsoleConfigLog.trace("Connected to DAS: " + info);
        return conn;
    }

    /**
     * Unrecognised codes come back as "UNKNOWN/UNDEFINED STATUS=" followed by the number, so the
     * trace always shows the raw value.
     */
    private String getStageStatusString(int sStatus) {
        String sStatStr = "UNKNOWN/UNDEFINED STATUS=" + sStatus;
        switch (sStatus) {
            case DeploymentStatus.STATUS_CODE_FAILURE:
                sStatStr = "STATUS_CODE_FAILURE";
                break;
            case DeploymentStatus.STATUS_CODE_WARNING:
                sStatStr = "STATUS_CODE_WARNING";
                break;
            case DeploymentStatus.STATUS_CODE_SUCCESS:
                sStatStr = "STATUS_CODE_SUCCESS";
                break;
        }
        return sStatStr;
    }

    private void stopWebModule(String name)
            throws ConsoleConfigException {
        // The J2EEServer is found by the configured server name. A missing entry throws instead of
        // silently skipping the stop.
        Map j2eeServerMap = mDomainRoot.getJ2EEDomain().getServerMap();
        J2EEServer service = (J2EEServer) j2eeServerMap.get(
                serverConfig.getName());
        if (service != null) {
            service.stopApp(name, null);
        } else {
            throw new ConsoleConfigException("J2EE server not found");
        }
    }

    private void startWebModule(String name)
            throws ConsoleConfigException {
        // Uses the same lookup as stopWebModule, so both fail the same way when the server is not
        // in the J2EE domain.
        Map j2eeServerMap = mDomainRoot.getJ2EEDomain().getServerMap();
        J2EEServer service = (J2EEServer) j2eeServerMap.get(
                serverConfig.getName());
        if (service != null) {
            service.startApp(name, null);
        } else {
            throw new ConsoleConfigException("J2EE server not found");
        }
    }

    /**
     * Enable and start all of the application modules predefined in the
     * domain, except the admin module.
     */
    private void enableAndStartWebApps() throws ConsoleConfigException {
        ConsoleConfigLog.trace("Enable and Start web modules...");
        String currentName = null;

        try {
            Map wModConfigMap = domainConfig.getWebModuleConfigMap();
            if (wModConfigMap != null) {
                Object[] keys = wModConfigMap.values().toArray();
                for (int i = 0; i < keys.length; i++) {
                    ConsoleConfigWebModuleImpl wmod = new ConsoleConfigWebModuleImpl();

                    WebModuleConfig wConf = (WebModuleConfig) keys[i];
                    String oType = wConf.getObjectType();
                    // currentName is tracked so the wrapped exception names the module that
                    // failed. Modules of type "system-admin" are neither enabled nor started.
                    currentName = wConf.getName();
                    if (!oType.equalsIgnoreCase("system-admin")) {
                        if (!wConf.getEnabled()) {
                            wConf.setEnabled(true);
                        }
                        startWebModule(currentName);
                    }
                }
            }
        } catch (Exception e) {
            throw new ConsoleConfigException(
                "problem enabling webmodule: " + currentName, e);
        }
    }

    /**
     *  Disable and stop all of the application modules predefined in the
     *  DAS domain, except the admin module.
     */
    private void disableAndStopWebApps() throws ConsoleConfigException {
        ConsoleConfigLog.trace("Disable and Stop web modules...");
        String currentName = null;
        try {
            Map wModConfigMap = domainConfig.getWebModuleConfigMap();
            if (wModConfigMap != null) {
                Object[] keys = wModConfigMap.values().toArray();
                for (int i = 0; i < keys.length; i++) {
                    ConsoleConfigWebModuleImpl wmod = new ConsoleConfigWebModuleImpl();

                    WebModuleConfig wConf = (WebModuleConfig) keys[i];
                    String oType = wConf.getObjectType();
                    // Mirrors enableAndStartWebApps: each non-admin module is disabled in config
                    // and then stopped, and the first failure ends the loop.
                    currentName = wConf.getName();
                    if (!oType.equalsIgnoreCase("system-admin")) {
                        if (wConf.getEnabled()) {
                            wConf.setEnabled(false);
                        }
                        stopWebModule(currentName);
                    }
                }
            }
        } catch (Exception e) {
            throw new ConsoleConfigException(
                    "problem disabling webmodule: " + currentName, e);
        }
    }

    /**
     * Reset the bind address of the HTTP and IIOP listeners to the
     * address in the env properties, if it differs.
     */
    private boolean resetContainerAddress()
        throws ConsoleConfigException {
        boolean retval = false;

        // fetch container_address
        String rAddr = env.getProperty("container_address");
        if (rAddr == null || rAddr.length() == 0) {
            rAddr = "0.0.0.0";
        }

        // if listener address is not same as the property one, reset
        Map listenerMap = null;
        try {
            listenerMap = configConfig.getHTTPServiceConfig().
                    getHTTPListenerConfigMap();
            String lAddr = ((HTTPListenerConfig) listenerMap.
                    get("http-listener-1")).getAddress();
            // A null address on the reference listener counts as different and triggers the reset.
            if (lAddr != null && rAddr.equals(lAddr)) {
                // same address, return
                return false;
            }
        } catch (Exception e) {
            String instMsg = "Unexpected error retrieving listener address: "
                + e.getMessage();
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, instMsg);
            throw new ConsoleConfigException(instMsg);
        }

        // set http listeners to correct address
        ConsoleConfigLog.log(ConsoleConfigLog.INFO,
            "Resetting listener addresses to " + rAddr);
        String name = "";
        try {
            Iterator it = listenerMap.keySet().iterator();
            while (it.hasNext()) {
                // name is kept outside the loop so an error message can report the listener that
                // was being changed.
                name = (String) it.next();
                ((HTTPListenerConfig) listenerMap.get(name)).setAddress(rAddr);
                ConsoleConfigLog.trace("Reset HTTP address for " + name);
            }
                
            // set iiop listeners to correct address
            listenerMap = configConfig.getIIOPServiceConfig().
                    getIIOPListenerConfigMap();
            it = listenerMap.keySet().iterator();
            while (it.hasNext()) {
                name = (String) it.next();
                ((IIOPListenerConfig) listenerMap.get(name))
                        .setAddress(rAddr);
                ConsoleConfigLog.trace("Reset IIOP address for " + name);
            }
            retval = true;
        } catch (Exception e) {
            String instMsg =
                "Unexpected error resetting listener " + name + " address: "
                + e.getMessage();
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, instMsg);
            throw new ConsoleConfigException(instMsg);
        }

        return retval;
    }

    /**
     * Sets the enabled flag on every HTTP listener of the server config; the first failure stops
     * the loop and is rethrown with the listener's name.
     */
    private void setHttpListenerState(boolean state)
        throws ConsoleConfigException {
        String name = "";
        String stateStr = (state ? "enabling" : "disabling");
        try {
            ConsoleConfigLog.trace(stateStr + " HTTP listeners");
            Map listenerMap = configConfig.getHTTPServiceConfig().
                    getHTTPListenerConfigMap();
            Iterator it = listenerMap.keySet().iterator();
            while (it.hasNext()) {
                name = (String) it.next();
                ((HTTPListenerConfig) listenerMap.get(name)).setEnabled(state);
            }
        } catch (Exception e) {
            String instMsg = "Unexpected error " + stateStr
                    + " listener " + name + ": " + e.getMessage();
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, instMsg);
            throw new ConsoleConfigException(instMsg);
        }
    }

    /**
     * Runs asadmin start-domain as the stored admin user, with the admin and master passwords in a
     * temporary file. The file is removed before the exit code is returned.
     */
    private int startContainer() throws ConsoleConfigException {

        // Start the SJSAS container instance
        String authData[] = getAdminUserAndPswd();
        String pswdFile = getTempPasswordFile(authData, PSWD_ADMIN_COMMAND);

        StringBuffer cmd = new StringBuffer();
        cmd.append(asInstallRoot + File.separator + "bin" +
                    File.separator + asadminCmd)
           .append(" start-domain").append(" --domaindir ")
           .append(domainPath).append(" --user ").append(authData[0])
           .append(" --passwordfile ").append(pswdFile).append(" ")
           .append(domainInst);

        String msg = "Starting container with command: " + cmd.toString();
        ConsoleConfigLog.trace(msg);
        int rv = ConsoleConfigUtil.execCommand(cmd.toString());
        removeTempPasswordFile(pswdFile);
        return rv;
    }
    
    /**
     * Takes an option of the form prop=a,b and appends str with a comma, or without one when the
     * value is empty. For example, "-Dx=a.jar" plus "webui.jar" gives "-Dx=a.jar,webui.jar". It
     * returns null when the value already contains str as a substring.
     */
    private String addToPropertyValue(String opt, String str) {
        String retval = null;

        // must be of the form <prop> = x,y,z
        String value = "";
        String separator = "";
        String[] toks = opt.split("=");
        if (toks.length > 1) {
            value = toks[1].trim();
            if (value.length() > 0) {
                separator = ",";
            }
        }

        // add the value only if it is not already there
        int index = value.indexOf(str);
        if (index < 0) {
            retval = toks[0] + "=" + value + separator + str;
        }

        return retval;
    }

    /**
     * Drops a leading double quote and, only if one was dropped, a trailing one as well. For
     * example, "\"C:\\as\"" becomes C:\as; unquoted text and null come back unchanged.
     */
    private String stripQuotes(String str) {
        String s = str;
        if (s != null && s.startsWith("\"")) {
            s = s.substring(1);
            if (s.endsWith("\"")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * Accepts only names that start with "set " in any case and have at least one more character.
     * For example, "SET AS_NSS_BIN" gives "AS_NSS_BIN"; anything else gives null, which makes
     * initialize skip the line.
     */
    private String getWinPropName(String tmpstr) {
        String propName = null;
        if (tmpstr != null && tmpstr.length() >= 5 &&
            tmpstr.substring(0, 4).equalsIgnoreCase("set ")) {
            propName = tmpstr.substring(4, tmpstr.length()).trim();
        }
        return propName;
    }

}
