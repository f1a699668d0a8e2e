/*
 * Collects the shared string and integer constants of the console configuration code: file and
 * directory names, JVM system-property names, instance-property keys, registry-file keys, status
 * codes and container-specific file names. Every member is static, so callers read the values
 * straight from the class without creating an instance. ConsoleConfigFactory, for example, builds
 * an instance's config path from CONSOLE_CONFIG_FILENAME and picks its service implementation from
 * CONTAINER_TYPE_PROP and the container type names. Values built from FS depend on the platform
 * the class is loaded on.
 */
package com.sun.web.console.config;

import java.io.File;

/**
 * Includes constants for configuration properties and such
 */
public class ConsoleConfigConstants {

    // Valid File separator "/" for UNIX and "\" for Windows
    private static final String FS = File.separator;

    // filenames and stuff
    public static final String CONSOLE_CONFIG_FILENAME = "config.properties";
    /**
     * Like the other file-name constants here, these hold no directory part, so callers join them
     * onto a directory. ConsoleConfigFactory does this when it builds
     * baseDir/instance/config.properties from CONSOLE_CONFIG_FILENAME.
     */
    public static final String SERVICE_CONFIG_FILENAME = "service.properties";
    public static final String SERVICE_DEFAULT_FILENAME = "default.properties";
    public static final String CONSOLE_STATUS_FILENAME = "status.properties";
    public static final String CONFIG_LOG_FILENAME = "console_config_log";
    public static final String LOGGING_CONFIG_FILENAME = "logging.properties";

    public static final String PREREG_DIRNAME = "prereg";
    public static final String REG_CACHE_DIRNAME = "regcache";
    public static final String REG_CACHE_FILENAME = "registry.properties";
    public static final String SECURITY_POLICY_DIRNAME = "policy";
    public static final String SECURITY_POLICY_FILENAME = "console.policy";

    /**
     * Both file types keep their leading dot, so a full name comes from plain concatenation:
     * CONSOLE_APPNAME plus WAR_FILETYPE gives console.war.
     */
    public static final String REG_FILETYPE = ".reg";
    public static final String WAR_FILETYPE = ".war";

    public static final String CONSOLE_APPNAME = "console";
    public static final String LEGACY_APPNAME = "legacy";

    public static final String SYSTEM_JARS_SUBDIR = "lib";
    /**
     * Holds the same text as TOMCAT_BASE_SUBDIR, but the two are separate constants, so changing
     * one leaves the other untouched.
     */
    public static final String SYSTEM_WEBAPPS_SUBDIR = "webapps";
    public static final String TEMP_SUBDIR = "tmp";
    public static final String TEMPLATE_SUBDIR = "templates";
    /**
     * FS is File.separator, which is not a compile-time constant, so this value is fixed when the
     * class loads rather than inlined into callers. It reads private/templates/sjsas on UNIX and
     * private\templates\sjsas on Windows.
     */
    public static final String SJSAS_TEMPLATE_SUBDIR = "private" + FS + "templates" + FS + "sjsas";
    public static final String SJSAS_CONF_SUBDIR = "config";
    public static final String SJSAS_LOG_SUBDIR = "logs";
    /**
     * Built the same way as SJSAS_TEMPLATE_SUBDIR, giving private/templates/tomcat on UNIX.
     */
    public static final String TOMCAT_TEMPLATE_SUBDIR = "private" + FS + "templates" + FS + "tomcat";
    public static final String TOMCAT_CONF_SUBDIR = "conf";
    public static final String TOMCAT_WORK_SUBDIR = "work";
    public static final String TOMCAT_BASE_SUBDIR = "webapps";

    /**
     * The leading dots on .pswd and .apswd make these hidden files in ordinary UNIX directory
     * listings.
     */
    public static final String PASSWORD_FILENAME = ".pswd";
    /**
     * SJSAS_KEYSTORE_FILENAME holds the same keystore.jks name as a separate constant.
     */
    public static final String KEYSTORE_FILENAME = "keystore.jks";
    public static final String TRUSTSTORE_FILENAME = "wccerts.jks";
    public static final String KEYENTRY_ALIAS = "webconsole";
    public static final String ADMIN_HASH_FILENAME = ".apswd";
    public static final String ADMIN_USERNAME_PROP = "admin_username";
    public static final String ADMIN_PASSWORD_PROP = "admin_password";
    public static final String KEYSTORE_PASSWORD_PROP = "keystore_password";
    public static final String ADMIN_DEFAULT_USERNAME = "admin";

    // console config and status properties
    // default container types
    public static final String SJSAS_TYPE = "sjsas";
    /**
     * TOMCAT_TYPE and SJSAS_TYPE double as subpackage names. ConsoleConfigFactory loads
     * com.sun.web.console.config.<type>.ConsoleConfigServiceImpl, choosing sjsas when console_type
     * equals sjsas in any case or contains appserver, and tomcat for any other value. For example,
     * console_type=Tomcat6 selects the tomcat package.
     */
    public static final String TOMCAT_TYPE = "tomcat";
    public static final String CONSOLE_INSTANCE_DEFAULT = "console";
    /**
     * The IPv4 loopback address, the same text as LOOPBACK_IP_ADDRESS.
     */
    public static final String UNSECURE_HOST_DEFAULT = "127.0.0.1";

    // system property names
    public static final String CONSOLE_CONF_SYSPROP = "com.sun.web.console.conf";
    public static final String CONSOLE_HOME_SYSPROP = "com.sun.web.console.home";
    public static final String CONSOLE_BASE_SYSPROP = "com.sun.web.console.base";
    public static final String CONSOLE_APPBASE_SYSPROP = "com.sun.web.console.appbase";
    public static final String SECURE_PORT_SYSPROP = "com.sun.web.console.secureport";
    public static final String UNSECURE_PORT_SYSPROP = "com.sun.web.console.unsecureport";
    public static final String UNSECURE_HOST_SYSPROP = "com.sun.web.console.unsecurehost";
    public static final String DEFAULT_CONFIG_SYSPROP = "webconsole.default.file";
    public static final String SERVICE_CONFIG_SYSPROP = "webconsole.config.file";
    /**
     * These name standard JVM properties: java.security.policy points the security manager at a
     * policy file, javax.net.ssl.keyStore and javax.net.ssl.trustStore set the default JSSE key
     * and trust store files, and java.awt.headless=true lets AWT run without a display.
     */
    public static final String JVM_SECURITY_POLICY_SYSPROP = "java.security.policy";
    public static final String JVM_SECURITY_KEYSTORE_SYSPROP = "javax.net.ssl.keyStore";
    public static final String JVM_SECURITY_TRUSTSTORE_SYSPROP = "javax.net.ssl.trustStore";
    public static final String JVM_AWT_HEADLESS_SYSPROP = "java.awt.headless";
    /**
     * Unlike the dotted names above, these are the bare CATALINA_HOME and CATALINA_BASE names that
     * Tomcat uses for its install and instance directories.
     */
    public static final String CATALINA_HOME_SYSPROP = "CATALINA_HOME";
    public static final String CATALINA_BASE_SYSPROP = "CATALINA_BASE";

    // console instance properties
    public static final String CONSOLE_CONF_PROP = "console_conf";
    public static final String CONSOLE_HOME_PROP = "console_home";
    public static final String CONSOLE_BASE_PROP = "console_base";
    public static final String CONSOLE_LOG_PROP = "console_log";
    public static final String CONSOLE_NATIVE_PROP = "console_native";
    public static final String JAVA_HOME_PROP = "java_home";
    public static final String JAVA_OPTIONS_PROP = "java_options";
    public static final String JAVAHELP_HOME_PROP = "javahelp_home";
    public static final String JATO_HOME_PROP = "jato_home";

    public static final String CONSOLE_UPGRADE_HOME = "console_upgrade_home";
    public static final String CONSOLE_DOMBASE_PROP = "console_dombase";
    public static final String CONSOLE_APPBASE_PROP = "console_appbase";
    /**
     * ConsoleConfigFactory trims this value before comparing it. If the key is missing, the
     * selection fails and is reported as impl_err_05.
     */
    public static final String CONTAINER_TYPE_PROP = "console_type";
    public static final String USER_NAME_PROP = "console_user";
    public static final String GROUP_NAME_PROP = "console_group";
    /**
     * ConsoleConfigFactory.loadEnv requires this key in config.properties to equal the requested
     * instance name exactly, case included. An absent, empty or different value throws
     * impl_err_04.
     */
    public static final String INSTANCE_NAME_PROP = "console_instance";
    public static final String UNSECURE_HOST_PROP = "console_unsecurehost";
    public static final String CONSOLE_HTTP_PORT_PROP = "console_httpport";
    public static final String CONSOLE_HTTPS_PORT_PROP = "console_httpsport";
    public static final String CONSOLE_SECURITY_POLICY_PROP = "console_security_policyfile";
    public static final String CONSOLE_CONFIG_FILE_PROP = "console_config_file";
    public static final String CONSOLE_DEFAULT_FILE_PROP = "console_default_file";
    /**
     * This is an absolute path, unlike the relative names above, and it is written with forward
     * slashes rather than built from FS.
     */
    public static final String CONSOLE_DEFAULT_FILE = "/etc/default/console";

    public static final String CONTAINER_HOME_PROP = "container_home";
    public static final String CONTAINER_CLASSPATH_PROP = "container_classpath";
    public static final String CONTAINER_ADMINHOST_PROP = "container_adminhost";
    public static final String CONTAINER_ADMINPORT_PROP = "container_adminport";
    public static final String CONTAINER_JMXPORT_PROP = "container_jmxport";
    public static final String CONTAINER_USETLS_PROP = "container_usetls";
    public static final String CONTAINER_COMMONS_LOG_PROP = "container_commons_log";
    public static final String CONTAINER_ADDRESS_PROP = "container_address";
    /**
     * Package-private, unlike its neighbours, so only classes in com.sun.web.console.config can
     * refer to it.
     */
    static final String CONSOLE_STAT_TIMEOUT_PROP = "container_status_timeout";

    // Registry file constants
    public static final String REG_TYPE_WEBAPP = "webapp";
    public static final String REG_TYPE_JAR = "jar";
    public static final String REG_TYPE_LOGINMODULE = "loginmodule";
    public static final String REG_TYPE_PROP = "property";
    public static final String REG_TYPE_JVMOPTIONS = "jvmoptions";

    public static final String REG_PROP_TYPE = "type";
    public static final String REG_PROP_ID = "id";
    public static final String REG_PROP_APPNAME = "appname";
    public static final String REG_PROP_TIMESTAMP = "timestamp";
    public static final String REG_PROP_NOTIFICATION = "notification";
    public static final String REG_PROP_CONTEXT = "context";
    public static final String REG_PROP_LOCATION = "location";
    public static final String REG_PROP_DEBUG = "debug";
    public static final String REG_PROP_ENABLED = "enabled";
    public static final String REG_PROP_SYSTEM = "system";
    public static final String REG_PROP_DEFAULT = "default";
    public static final String REG_PROP_CLASS = "class";
    public static final String REG_PROP_BEHAVIOR = "behavior";
    public static final String REG_PROP_SERVICE = "service";
    public static final String REG_PROP_ORDER = "order";
    /**
     * Unlike its neighbours, this is a key prefix ending in an underscore, not a whole key.
     */
    public static final String REG_PROP_OPTION_PREFIX = "option_";
    public static final String REG_PROP_VALUE = "value";
    public static final String REG_PROP_SCOPE = "scope";
    public static final String REG_PROP_NAME = "name";

    public static final String JAR_SCOPE_ALL = "ALL";

    // status constants
    public static final int STAT_RUNNING = 0;
    public static final int STAT_STOPPED = 1;
    public static final int STAT_UNKNOWN = 2;

    // service lifecycle state
    public static final int STAT_CHECKING = 0;
    /**
     * The lifecycle states reuse the values 0 to 2 that STAT_RUNNING, STAT_STOPPED and
     * STAT_UNKNOWN also take, so an int alone does not say which group it came from. Compare it
     * only against constants of the same group.
     */
    public static final int STAT_STARTING = 1;
    public static final int STAT_STOPPING = 2;

    // status ping timeout (seconds)
    public static final int STAT_TIMEOUT = 45;
    /**
     * Both values are in whole seconds, so an API that takes milliseconds, such as Thread.sleep,
     * needs them times 1000: 45 becomes 45000.
     */
    public static final int STAT_TIMEOUT_MINIMUM = 5;

    // "simple" ping consts
    public static final String CONSOLE_PING_URI = "/console/html/en/version.txt";
    /**
     * These four codes take 0 to 3 and overlap both groups above, so the same care applies when
     * comparing them.
     */
    public static final int STAT_SERVER_RUNNING = 0;
    public static final int STAT_SERVER_UNAVAIL = 1;
    public static final int STAT_SERVER_REFUSED = 2;
    public static final int STAT_SERVER_UNKNOWN = 3;

    // SJSAS properties and config file static values
    public static final String SJSAS_SUBDIR = "sjsas";
    /**
     * Holds the same text as SJSAS_TYPE and as the last segment of SJSAS_TEMPLATE_SUBDIR, each
     * kept as a separate constant.
     */
    public static final String SJSAS_DEFAULT_VS_NAME = "server";
    public static final String SJSAS_CONF_FILENAME = "asenv";
    public static final String SJSAS_KEYSTORE_FILENAME = "keystore.jks";
    public static final String SJSAS_CERT_ALIAS = "s1as";
    public static final String SJSAS_CONF_NSSBIN_PROP = "AS_NSS_BIN";
    public static final String SJSAS_TEMPLATE_FILENAME = "domain.xml.tpl";
    public static final String SJSAS_DEFAULT_WEB_XML_FILENAME = "default-web.xml";
    public static final String SJSAS_ADMIN_USERNAME = "AS_ADMIN_USERNAME";
    public static final String SJSAS_ADMIN_PASSWORD = "AS_ADMIN_PASSWORD";
    public static final String SJSAS_ASADMIN_CMD = "asadmin";
    public static final String SJSAS_JAAS_CONFIG_FILE = "login.conf";

    // Tomcat config file names
    public static final String TOMCAT_SUBDIR = "tomcat";
    public static final String TOMCAT_ENGINE_SUBDIR = "com_sun_web_console";
    public static final String TOMCAT_VHOST_SUBDIR = "localhost";
    public static final String TOMCAT_MANAGER_FILENAME = "manager.xml";
    public static final String TOMCAT_CONTEXT_FILENAME = "context.xml";
    public static final String TOMCAT_CONTEXT_BACKUP_FILENAME = "context.bkp";
    public static final String TOMCAT_CONTEXT_TEMPLATE_FILENAME = "context_xml.tpl";
    public static final String TOMCAT_MANAGER_TEMPLATE_FILENAME = "manager_xml.tpl";
    public static final String TOMCAT_CONSOLE_FILENAME = "console.xml";
    public static final String TOMCAT_SERVER_FILENAME = "server.xml";
    public static final String TOMCAT_SERVER_BACKUP_FILENAME = "server.bkp";
    public static final String TOMCAT_DEFAULT_WEB_XML_FILENAME = "default-web.xml";
    public static final String TOMCAT_JAAS_CONFIG_FILE = "consolelogin.conf";
    public static final String TOMCAT_JVMOPTIONS_FILENAME = "jvmoptions";

    // Values to check for java correctness
    public static final String MIN_JAVA_VERSION = "1.5.0";
    /**
     * Holds the digits of MIN_JAVA_VERSION with the dots dropped, so 1.5.0 becomes 150. A version
     * under test must be reduced the same way to compare: 1.6.0 gives 160, which is at least 150.
     */
    public static final int MIN_JAVA_VERSION_INT = 150;
    public static final String MICRO_SEPARATOR = "_";
    public static final String MIN_JAVAHELP_VERSION = "2.0";
    /**
     * Derived from MIN_JAVAHELP_VERSION the same way, with 2.0 becoming 20.
     */
    public static final int MIN_JAVAHELP_VERSION_INT = 20;
    /**
     * java.version is the standard system property holding the running JVM's version string, and
     * -version is the java launcher option that prints version details.
     */
    public static final String JAVA_VERSION_PROP = "java.version";
    public static final String JAVA_VERSION_KEY = "java version";
    public static final String JAVA_VERSION_OPTION = "-version";
    /**
     * Resolved with FS when the class loads, giving bin/java on UNIX and bin\java on Windows. It
     * has no leading separator, so joining it to a Java home directory needs one between them.
     */
    public static final String JAVA_CMD_PATH = "bin" + FS + "java";

    // Values to check for correct version of AS
    public static final String MIN_AS_VERSION = "8.1";

    // generic return value
    public static final int ERROR = 1;
    /**
     * SUCCESS is 0 and ERROR is 1, matching the usual process exit-status convention in which zero
     * means success.
     */
    public static final int SUCCESS = 0;

    // generic temp file name
    public static final String TEMP_FILE = "ConsoleConfigTempFile.cct";

    // default value for starting the service on boot
    public static final String START_ON_BOOT_PROP_NAME = "ENABLE";
    public static final String START_ON_BOOT_PROP_VALUE = "yes";

    // literals for start/stopping mode
    public static final String ADMIN_MODE = "admin";
    public static final String USER_MODE = "user";
    public static final String LOCAL_USER_MODE = "local user";

    // start/stop command names
    public static final String START_COMMAND = "wcstart";
    public static final String STOP_COMMAND = "wcstop";

    // Java tuning options for service impl
    public static final String SERVICE_JAVA_OPTIONS = "java.options";
    public static final String SERVICE_JAVA_OPTIONS_CLEAR = "java.options.clear";
    public static final String SERVICE_JAVA_HOME = "java.home";

    // literals for start/stop script
    public static final String DEFAULT_JAVA_OPTIONS = "-server -Xmx128m -XX:+UseParallelGC -XX:ParallelGCThreads=4";
    /**
     * Names Apache Commons Logging's NoOpLog class, whose log methods discard every message.
     */
    public static final String DEFAULT_COMMONS_LOG = "org.apache.commons.logging.impl.NoOpLog";
    /**
     * Same text as UNSECURE_HOST_DEFAULT, but a separate constant, so each can change without the
     * other.
     */
    public static final String LOOPBACK_IP_ADDRESS = "127.0.0.1";
}
