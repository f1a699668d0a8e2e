package com.sun.web.console.config.tomcat;

import com.sun.web.console.config.ConsoleConfigConstants;
import com.sun.web.console.config.ConsoleConfigException;
import com.sun.web.console.config.ConsoleConfigLog;
import com.sun.web.console.config.ConsoleConfigLoginModule;
import com.sun.web.console.config.ConsoleConfigPasswordManager;
import com.sun.web.console.config.ConsoleConfigService;
import com.sun.web.console.config.ConsoleConfigUtil;
import com.sun.web.console.config.ConsoleConfigWebModule;
import com.sun.web.console.config.common.ConsoleConfigWebModuleImpl;
import com.sun.web.util.TemplateCallback;
import com.sun.web.util.TemplateRewriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of the service interface for a Tomcat container. The domain (CATALINA_BASE) is
 * console_dombase/console_instance, laid out from the templates in
 * console_home/private/templates/tomcat; the container is started and stopped with
 * container_home/bin/catalina.sh and its applications are handled through the manager's text
 * interface.
 */
public class ConsoleConfigServiceImpl implements ConsoleConfigService {

    private static final String FS = File.separator;
    private static final String LIBPATH_OPTION = "-Djava.library.path=";
    private static final String SHARED_LOADER = "shared.loader=";

    private Properties env = null;
    private String containerHome = null;
    private String domainDir = null;
    private String confDir = null;
    private String contextDir = null;
    private String tplDir = null;
    private String passwdFile = null;

    private ConsoleConfigPasswordManager pswdmgr = null;
    private ConsoleConfigTomcatManager manager = null;
    private boolean containerStarted = false;

    /**
     * Keeps the instance environment and the domain paths derived from it.
     */
    public void setEnv(Properties p) {
        if (p != null) {
            env = p;
            String inst = env.getProperty(ConsoleConfigConstants.INSTANCE_NAME_PROP).trim();
            containerHome = env.getProperty(ConsoleConfigConstants.CONTAINER_HOME_PROP).trim();
            // Example: dombase "/var/dom" and instance "console" give the CATALINA_BASE
            // "/var/dom/console" with its configuration in "/var/dom/console/conf".
            domainDir = env.getProperty(ConsoleConfigConstants.CONSOLE_DOMBASE_PROP).trim()
                + FS + inst;
            confDir = domainDir + FS + ConsoleConfigConstants.TOMCAT_CONF_SUBDIR;
            // context descriptors: conf/<engine>/<host>, where the manager looks for them
            contextDir = confDir + FS + ConsoleConfigConstants.TOMCAT_ENGINE_SUBDIR + FS
                + ConsoleConfigConstants.TOMCAT_VHOST_SUBDIR;
            tplDir = env.getProperty(ConsoleConfigConstants.CONSOLE_HOME_PROP).trim() + FS
                + ConsoleConfigConstants.TOMCAT_TEMPLATE_SUBDIR;
            passwdFile = env.getProperty(ConsoleConfigConstants.CONSOLE_CONF_PROP).trim() + FS
                + inst + FS + ConsoleConfigConstants.PASSWORD_FILENAME;
        }
    }

    public void initialize() throws ConsoleConfigException {
        pswdmgr = new ConsoleConfigPasswordManager(passwdFile);
        pswdmgr.load();
    }

    /**
     * Lays out the domain: its folders, the passwords it needs, server.xml, web.xml, the
     * manager's context and user file, the JVM options and the container's catalina.properties,
     * and the system registrations of the console.
     */
    public int createConsoleContainer() throws ConsoleConfigException {
        String[] dirs = {contextDir, domainDir + FS + "logs", domainDir + FS + "temp",
            domainDir + FS + ConsoleConfigConstants.TOMCAT_BASE_SUBDIR,
            domainDir + FS + ConsoleConfigConstants.TOMCAT_WORK_SUBDIR};
        for (int i = 0; i < dirs.length; i++) {
            String d = dirs[i];
            if (!new File(d).isDirectory() && !new File(d).mkdirs()) {
                throw new ConsoleConfigException("driver_err_05", d);
            }
        }
        // the admin name, its password and the store passwords, made once if missing
        boolean saved = false;
        String[] aliases = {ConsoleConfigPasswordManager.ADMIN_NAME_ALIAS,
            ConsoleConfigPasswordManager.ADMIN_PSWD_ALIAS,
            ConsoleConfigPasswordManager.KEYSTORE_PSWD_ALIAS,
            ConsoleConfigPasswordManager.TRUSTSTORE_PSWD_ALIAS};
        for (int i = 0; i < aliases.length; i++) {
            if (pswdmgr.getValue(aliases[i]) == null) {
                byte[] b = new byte[12];
                new SecureRandom().nextBytes(b);
                pswdmgr.setValue(aliases[i], (i == 0)
                    ? ConsoleConfigConstants.ADMIN_DEFAULT_USERNAME : HexFormat.of().formatHex(b));
                saved = true;
            }
        }
        if (saved) {
            new File(passwdFile).getParentFile().mkdirs();
            pswdmgr.save(true);
        }
        Properties vars = new Properties();
        vars.putAll(env);
        vars.setProperty("admin_name", pswdmgr.getValue(aliases[0]));
        vars.setProperty("keystore_pswd", pswdmgr.getValue(aliases[2]));
        try {
            vars.setProperty("admin_hash", HexFormat.of().formatHex(MessageDigest
                .getInstance("SHA-256").digest(pswdmgr.getValue(aliases[1])
                .getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new ConsoleConfigException("Problem creating new domain", e);
        }
        copyTemplate(ConsoleConfigConstants.TOMCAT_SERVER_FILENAME,
            ConsoleConfigConstants.TOMCAT_SERVER_FILENAME, vars);
        copyTemplate(ConsoleConfigConstants.TOMCAT_DEFAULT_WEB_XML_FILENAME, "web.xml", vars);
        copyTemplate("tomcat-users_xml.tpl", ConsoleConfigConstants.ADMIN_HASH_FILENAME, vars);
        copyTemplate(ConsoleConfigConstants.TOMCAT_JVMOPTIONS_FILENAME,
            ConsoleConfigConstants.TOMCAT_JVMOPTIONS_FILENAME, vars);
        copyTemplate(ConsoleConfigConstants.TOMCAT_MANAGER_TEMPLATE_FILENAME,
            ConsoleConfigConstants.TOMCAT_ENGINE_SUBDIR + FS
            + ConsoleConfigConstants.TOMCAT_VHOST_SUBDIR + FS
            + ConsoleConfigConstants.TOMCAT_MANAGER_FILENAME, vars);
        // the class loader settings, where setSharedJars keeps the shared jars
        ConsoleConfigUtil.copyFile(containerHome + FS + "conf" + FS + "catalina.properties",
            confDir + FS + "catalina.properties");
        ConsoleConfigUtil.copySystemRegnots(env, tplDir);
        return 0;
    }

    /**
     * Nothing of a Tomcat domain needs changing after its first start: checks that the manager
     * of the container started in admin mode answers.
     * @return false, no restart needed
     */
    public boolean initialContainerConfig() throws ConsoleConfigException {
        listContexts();
        return false;
    }

    /**
     * Starts the container if it is not running. In admin mode it waits until the manager
     * answers, and stops the container again if it does not.
     */
    public int startServer(String mode) throws ConsoleConfigException {
        ConsoleConfigLog.trace("starting server in " + mode + " mode");
        if (containerStarted) {
            return 0;
        }
        boolean admin = mode.equals(ConsoleConfigConstants.ADMIN_MODE);
        if (!admin && statServer() == ConsoleConfigConstants.STAT_RUNNING) {
            return 0;
        }
        resetContainerAddress();
        int rv = catalina("start");
        if (rv != 0) {
            throw new ConsoleConfigException("Server start failed with return code: " + rv);
        }
        containerStarted = true;
        if (admin) {
            String msg = null;
            int timeout = ConsoleConfigConstants.STAT_TIMEOUT;
            try {
                timeout = Math.max(ConsoleConfigConstants.STAT_TIMEOUT_MINIMUM, Integer.parseInt(
                    env.getProperty("container_status_timeout").trim()));
            } catch (Exception e) {
                // optional value, default used
            }
            for (int i = 0; msg == null && i < timeout; i++) {
                sleep();
                int st = manager().list(new ArrayList());
                if (st == ConsoleConfigTomcatManager.STATUS_SUCCESS) {
                    return 0;
                } else if (st == ConsoleConfigTomcatManager.STATUS_UNAUTHORIZED) {
                    msg = manager().getMessage();
                }
            }
            stopServer(true);
            throw (msg != null) ? new ConsoleConfigException(msg)
                : new ConsoleConfigException("tomcat_err_14", manager().getMessage());
        }
        return rv;
    }

    /**
     * Stops the container with catalina.sh, waiting for it to end; harshly kills it if it does
     * not. A container that is not running is left alone.
     */
    public int stopServer(boolean harshly) throws ConsoleConfigException {
        if (statServer() == ConsoleConfigConstants.STAT_STOPPED && !pidFile().exists()) {
            ConsoleConfigLog.trace("server not up");
            containerStarted = false;
            return 0;
        }
        int rv = harshly ? catalina("stop", "30", "-force") : catalina("stop", "30");
        if (rv == 0) {
            containerStarted = false;
        } else {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "Server stop failed with return code: " + rv);
        }
        return rv;
    }

    public int restartServer(String mode) throws ConsoleConfigException {
        int rv = stopServer(false);
        if (rv != 0) {
            return rv;
        }
        return startServer(mode);
    }

    /**
     * Pings the console: 0 running, 1 stopped (nothing listens), 2 unknown.
     */
    public int statServer() throws ConsoleConfigException {
        switch (ConsoleConfigUtil.pingConsole(env)) {
        case ConsoleConfigConstants.STAT_SERVER_RUNNING:
            return ConsoleConfigConstants.STAT_RUNNING;
        case ConsoleConfigConstants.STAT_SERVER_REFUSED:
            return ConsoleConfigConstants.STAT_STOPPED;
        default:
            return ConsoleConfigConstants.STAT_UNKNOWN;
        }
    }

    /**
     * Makes the HTTPS key of the container (keystore.jks, alias webconsole, for localhost) and
     * trusts its certificate in wccerts.jks, the manager client's trust store.
     */
    public int createCertificate() throws ConsoleConfigException {
        String keytool = env.getProperty(ConsoleConfigConstants.JAVA_HOME_PROP).trim() + FS
            + "bin" + FS + "keytool";
        String alias = ConsoleConfigConstants.KEYENTRY_ALIAS;
        String kfile = confDir + FS + ConsoleConfigConstants.KEYSTORE_FILENAME;
        String kpswd = pswdmgr.getValue(ConsoleConfigPasswordManager.KEYSTORE_PSWD_ALIAS);
        String cFile = confDir + FS + alias + ".cer";
        new File(kfile).delete();
        Hashtable vars = new Hashtable();
        vars.put("STOREPASS", kpswd);
        int rv = ConsoleConfigUtil.exec(new String[] {keytool, "-genkeypair", "-noprompt", "-alias", alias,
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
            "-keystore", kfile, "-storetype", "JKS", "-storepass:env", "STOREPASS",
            "-keypass:env", "STOREPASS"}, null, vars);
        if (rv == 0) {
            rv = ConsoleConfigUtil.exportJKSCertificate(keytool, alias, cFile, kfile, kpswd);
        }
        if (rv == 0) {
            rv = ConsoleConfigUtil.importJKSCertificate(keytool, alias, cFile, truststore(),
                pswdmgr.getValue(ConsoleConfigPasswordManager.TRUSTSTORE_PSWD_ALIAS));
        }
        new File(cFile).delete();
        return rv;
    }

    /**
     * Drops the manager client; the next manager request makes a new one.
     */
    public void disConnectAdmin() throws ConsoleConfigException {
        manager = null;
    }

    /**
     * Lists the applications deployed from console registrations, described by the parameters
     * of their context descriptors.
     */
    public ConsoleConfigWebModule[] listWebModules() throws ConsoleConfigException {
        List mods = new ArrayList();
        for (Iterator it = listContexts().iterator(); it.hasNext();) {
            // entries are "name:state"
            String[] e = ((String) it.next()).split(":");
            File xml = new File(contextDir, e[0] + ".xml");
            if (!xml.isFile()) {
                continue;
            }
            try {
                Element ctx = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(xml).getDocumentElement();
                Properties p = new Properties();
                NodeList params = ctx.getElementsByTagName("Parameter");
                for (int i = 0; i < params.getLength(); i++) {
                    Element pe = (Element) params.item(i);
                    p.setProperty(pe.getAttribute("name"), pe.getAttribute("value"));
                }
                if (p.getProperty(ConsoleConfigConstants.REG_PROP_APPNAME) == null) {
                    continue;
                }
                ConsoleConfigWebModule wm = new ConsoleConfigWebModuleImpl();
                wm.setContextPathName(e[0]);
                wm.setAppName(p.getProperty(ConsoleConfigConstants.REG_PROP_APPNAME));
                wm.setLocation(ctx.getAttribute("docBase"));
                wm.setSystem(Boolean.parseBoolean(p.getProperty(
                    ConsoleConfigConstants.REG_PROP_SYSTEM)));
                wm.setTimestamp(Long.parseLong(p.getProperty(
                    ConsoleConfigConstants.REG_PROP_TIMESTAMP, "0")));
                wm.setEnabled(e.length > 1
                    && e[1].equals(ConsoleConfigTomcatManager.STATE_ENABLED));
                mods.add(wm);
            } catch (Exception ex) {
                throw new ConsoleConfigException("Problem listing web modules", ex);
            }
        }
        return mods.isEmpty() ? null
            : (ConsoleConfigWebModule[]) mods.toArray(new ConsoleConfigWebModule[0]);
    }

    /**
     * Writes the module's context descriptor from context_xml.tpl and has the manager deploy it.
     */
    public void deployWebModule(ConsoleConfigWebModule cwm) throws ConsoleConfigException {
        String name = cwm.getContextPathName().replaceFirst("^/", "");
        Properties vars = new Properties();
        vars.setProperty(ConsoleConfigConstants.REG_PROP_CONTEXT, name);
        vars.setProperty(ConsoleConfigConstants.REG_PROP_LOCATION, cwm.getLocation());
        vars.setProperty(ConsoleConfigConstants.REG_PROP_APPNAME, cwm.getAppName());
        vars.setProperty(ConsoleConfigConstants.REG_PROP_SYSTEM,
            String.valueOf(cwm.isSystem()));
        vars.setProperty(ConsoleConfigConstants.REG_PROP_TIMESTAMP,
            String.valueOf(cwm.getTimestamp()));
        copyTemplate(ConsoleConfigConstants.TOMCAT_CONTEXT_TEMPLATE_FILENAME,
            ConsoleConfigConstants.TOMCAT_ENGINE_SUBDIR + FS
            + ConsoleConfigConstants.TOMCAT_VHOST_SUBDIR + FS + name + ".xml", vars);
        ConsoleConfigLog.trace("deploying app: " + name);
        check(manager().deploy(name));
    }

    public void undeployWebModule(String name) throws ConsoleConfigException {
        ConsoleConfigLog.trace("undeploying app: " + name);
        check(manager().undeploy(name));
    }

    public void enableWebModule(String name) throws ConsoleConfigException {
        check(manager().enable(name));
    }

    public void reloadWebModule(String name) throws ConsoleConfigException {
        check(manager().reload(name));
    }

    public String[] getNativeLibraryPaths() throws ConsoleConfigException {
        String[] opts = getJvmOptions();
        for (int i = 0; i < opts.length; i++) {
            String opt = opts[i];
            if (opt.startsWith(LIBPATH_OPTION)) {
                return opt.substring(LIBPATH_OPTION.length()).split(File.pathSeparator);
            }
        }
        return new String[0];
    }

    /**
     * Sets the paths as the container's java.library.path option.
     * @return true if the option changed
     */
    public boolean setNativeLibraryPaths(String[] libs) throws ConsoleConfigException {
        List opts = new ArrayList();
        String[] old = getJvmOptions();
        for (int i = 0; i < old.length; i++) {
            if (!old[i].startsWith(LIBPATH_OPTION)) {
                opts.add(old[i]);
            }
        }
        opts.add(LIBPATH_OPTION + String.join(File.pathSeparator, libs));
        return setJvmOptions((String[]) opts.toArray(new String[0]));
    }

    /**
     * @return the options of the domain's jvmoptions file, one a line
     */
    public String[] getJvmOptions() throws ConsoleConfigException {
        List opts = new ArrayList();
        if (jvmOptionsFile().exists()) {
            String[] lines = ConsoleConfigUtil.readFile(jvmOptionsFile().getPath());
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.trim().length() > 0) {
                    opts.add(line.trim());
                }
            }
        }
        return (String[]) opts.toArray(new String[0]);
    }

    /**
     * Writes the options to the jvmoptions file, used by the next start.
     * @return true if they changed
     */
    public boolean setJvmOptions(String[] optList) throws ConsoleConfigException {
        if (Arrays.equals(optList, getJvmOptions())) {
            return false;
        }
        ConsoleConfigUtil.writeFile(jvmOptionsFile().getPath(), optList);
        return true;
    }

    /**
     * Writes the entry to the domain's JAAS file consolelogin.conf, which the container is
     * started with.
     */
    public void createLoginServiceDefinition(String serviceName,
            ConsoleConfigLoginModule[] loginModules) throws ConsoleConfigException {
        ConsoleConfigUtil.addLoginServiceDefinition(serviceName, loginModules, confDir,
            ConsoleConfigConstants.TOMCAT_JAAS_CONFIG_FILE);
    }

    /**
     * Sets the jars (or "dir/*.jar" entries, which Tomcat reads as such) as the shared.loader of
     * the domain's catalina.properties.
     */
    public void setSharedJars(String[] clPaths) throws ConsoleConfigException {
        String file = confDir + FS + "catalina.properties";
        String[] lines = ConsoleConfigUtil.readFile(file);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(SHARED_LOADER)) {
                lines[i] = SHARED_LOADER + (clPaths.length == 0 ? ""
                    : "\"" + String.join("\",\"", clPaths) + "\"");
            }
        }
        ConsoleConfigUtil.writeFile(file, lines);
    }

    // the manager client, with the admin login from the password store
    private ConsoleConfigTomcatManager manager() throws ConsoleConfigException {
        if (manager == null) {
            manager = new ConsoleConfigTomcatManager(env,
                pswdmgr.getValue(ConsoleConfigPasswordManager.ADMIN_NAME_ALIAS),
                pswdmgr.getValue(ConsoleConfigPasswordManager.ADMIN_PSWD_ALIAS),
                truststore(),
                pswdmgr.getValue(ConsoleConfigPasswordManager.TRUSTSTORE_PSWD_ALIAS));
        }
        return manager;
    }

    // the deployed contexts as "name:state"
    private ArrayList listContexts() throws ConsoleConfigException {
        ArrayList list = new ArrayList();
        check(manager().list(list));
        return list;
    }

    private void check(int status) throws ConsoleConfigException {
        if (status != ConsoleConfigTomcatManager.STATUS_SUCCESS) {
            throw new ConsoleConfigException(manager().getMessage());
        }
    }

    // binds the connectors of server.xml to the container address (127.0.0.1 with --local),
    // else to all addresses
    private void resetContainerAddress() throws ConsoleConfigException {
        String addr = env.getProperty(ConsoleConfigConstants.CONTAINER_ADDRESS_PROP, "0.0.0.0");
        String file = confDir + FS + ConsoleConfigConstants.TOMCAT_SERVER_FILENAME;
        String[] lines = ConsoleConfigUtil.readFile(file);
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].replaceFirst("(<Connector address=\")[^\"]*", "$1" + addr.trim());
        }
        ConsoleConfigUtil.writeFile(file, lines);
    }

    private String truststore() {
        return confDir + FS + ConsoleConfigConstants.TRUSTSTORE_FILENAME;
    }

    private File jvmOptionsFile() {
        return new File(confDir, ConsoleConfigConstants.TOMCAT_JVMOPTIONS_FILENAME);
    }

    private File pidFile() {
        return new File(domainDir + FS + "logs" + FS + "catalina.pid");
    }

    // rewrites a template of tplDir into the domain's conf folder
    private void copyTemplate(String tpl, String dest, final Properties vars)
            throws ConsoleConfigException {
        String src = tplDir + FS + tpl;
        String to = confDir + FS + dest;
        try {
            new TemplateRewriter().copyTemplate(src, to, new TemplateCallback() {
                public String substitute(String key) {
                    return vars.getProperty(key);
                }
            });
        } catch (Exception e) {
            throw new ConsoleConfigException("impl_err_02", src, to, e.getLocalizedMessage());
        }
    }

    // runs catalina.sh for this domain, with the console's JVM options
    private int catalina(String... args) throws ConsoleConfigException {
        String opts = String.join(" ", getJvmOptions());
        File jaas = new File(confDir, ConsoleConfigConstants.TOMCAT_JAAS_CONFIG_FILE);
        if (jaas.exists()) {
            opts += " -Djava.security.auth.login.config=" + jaas.getPath();
        }
        List cmd = new ArrayList(Arrays.asList(new String[] {"/bin/sh",
            containerHome + FS + "bin" + FS + "catalina.sh"}));
        cmd.addAll(Arrays.asList(args));
        Hashtable vars = new Hashtable();
        vars.put(ConsoleConfigConstants.CATALINA_HOME_SYSPROP, containerHome);
        vars.put(ConsoleConfigConstants.CATALINA_BASE_SYSPROP, domainDir);
        vars.put("CATALINA_PID", pidFile().getPath());
        vars.put("JAVA_HOME", env.getProperty(ConsoleConfigConstants.JAVA_HOME_PROP).trim());
        vars.put("CATALINA_OPTS", opts);
        return ConsoleConfigUtil.exec((String[]) cmd.toArray(new String[0]), null, vars);
    }

    private void sleep() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // polling goes on
        }
    }
}
