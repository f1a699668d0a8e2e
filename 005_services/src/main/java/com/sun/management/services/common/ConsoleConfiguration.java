package com.sun.management.services.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Console settings. They are read once from the file named by the system property
 * <code>webconsole.default.file</code>, then from the file named by
 * <code>webconsole.config.file</code>, whose entries override the first; a system property of
 * the same name overrides both.
 */
public final class ConsoleConfiguration {

    private static final String DEFAULT_FILE_PROP = "webconsole.default.file";
    private static final String CONFIG_FILE_PROP = "webconsole.config.file";

    private static Properties settings = null;

    private ConsoleConfiguration() {
    }

    /**
     * @param name the setting name.
     * @return the setting value, or null when it is not set.
     */
    public static String getProperty(String name) {
        String value = System.getProperty(name);
        return (value != null) ? value : getSettings().getProperty(name);
    }

    private static synchronized Properties getSettings() {
        if (settings == null) {
            settings = new Properties();
            load(System.getProperty(DEFAULT_FILE_PROP));
            load(System.getProperty(CONFIG_FILE_PROP));
        }
        return settings;
    }

    private static void load(String file) {
        if (file == null) {
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Debug.trace1("cannot read console settings " + file, e);
        }
    }
}
