package com.sun.web.console.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * provides a factory interface for instantiating service implementations
 *
 */
public class ConsoleConfigFactory {

    // example impl class name
    private String impl_class = "com.sun.web.console.config.sjsas.ConsoleConfigServiceImpl";

    /**
     * loads the configuration properties of a console instance
     *
     * @param baseDir is the console base directory
     * @param instance is the console instance name
     *
     * @throws ConsoleConfigException if an error occurs
     *
     * @returns instance properties
     */
    public Properties loadEnv(String baseDir, String instance)
            throws ConsoleConfigException {
        // Console instance properties
        Properties env = new Properties();
        // Resolves to <baseDir>/<instance>/config.properties.
        String configFile = baseDir + File.separator + instance + File.separator +
                ConsoleConfigConstants.CONSOLE_CONFIG_FILENAME;
        FileInputStream in = null;
        try {
            // Load the properties file into the env variable
            in = new FileInputStream(configFile);
            env.load(in);
        } catch (Exception e) {
            ConsoleConfigLog.trace("Error loading config properties: " +
                    configFile, e);
            throw new ConsoleConfigException("impl_err_03",
                    configFile, e.getLocalizedMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        // verify instance
        String envinstance = (String) env.get(ConsoleConfigConstants.INSTANCE_NAME_PROP);
        // The file's instance property must equal the requested name exactly, including case, or
        // the file is rejected.
        if (envinstance == null || envinstance.length() == 0 || !envinstance.equals(instance)) {
            throw new ConsoleConfigException("impl_err_04", configFile, instance);
        }
        return env;
    }

    /**
     * returns a configuration service instance
     *
     * @param baseDir is the console base directory
     * @param instance is the console instance name
     *
     * @throws ConsoleConfigException if an error occurs
     *
     * @returns new service instance
     */
    public ConsoleConfigService createConsoleConfigService(String baseDir, String instance)
            throws ConsoleConfigException {
        // load console instance env
        Properties env = loadEnv(baseDir, instance);

        // Uses the instance name only for the error reported on failure.
        return createConsoleConfigService(env, instance);
    }

    /**
     * returns a configuration service instance
     *
     * @param props is the instance environment
     * @param instance is the console instance name
     *
     * @throws ConsoleConfigException if an error occurs
     *
     * @returns new service instance
     */
    public ConsoleConfigService createConsoleConfigService(Properties props, String instance)
            throws ConsoleConfigException {

        ConsoleConfigService service = null;
        String type = null;

        // determine container type
        try {
            type = props.getProperty(ConsoleConfigConstants.CONTAINER_TYPE_PROP);
            if (type != null) {
                type = type.trim();
            }
            String impl;
            // "sjsas" in any case, or any type containing "appserver", selects sjsas. Every other
            // value selects tomcat. A missing type property ends in impl_err_05 through the catch.
            if (type.equalsIgnoreCase(ConsoleConfigConstants.SJSAS_TYPE) ||
                    type.toLowerCase().indexOf("appserver") != -1) {
                impl = ConsoleConfigConstants.SJSAS_TYPE;
            } else {
                impl = ConsoleConfigConstants.TOMCAT_TYPE;
            }
            // For example, type "tomcat" loads
            // com.sun.web.console.config.tomcat.ConsoleConfigServiceImpl. The class needs a public
            // no-argument constructor for newInstance.
            String implClassName = "com.sun.web.console.config." + impl +
                    ".ConsoleConfigServiceImpl";
            Class implClass = Class.forName(implClassName);
            service = (ConsoleConfigService) implClass.newInstance();
            // The environment is set before the service is returned, so callers never see it
            // unconfigured.
            service.setEnv(props);
        } catch (Exception e) {
            ConsoleConfigLog.trace("Error creating service impl class", e);
            // Any failure here, whether loading, creating or casting the class, is reported as
            // impl_err_05 with the type that was read.
            throw new ConsoleConfigException("impl_err_05", type, e.getLocalizedMessage());
        }
        return service;
    }
}
