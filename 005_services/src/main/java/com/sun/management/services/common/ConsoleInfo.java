package com.sun.management.services.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Information about the console build.
 */
public final class ConsoleInfo {

    /**
     * Written by the build, next to this class.
     */
    private static final String VERSION_RESOURCE = "version.properties";

    private ConsoleInfo() {
    }

    /**
     * @return the console version as shown to users, or null when it is not known.
     */
    public static String getDisplayVersion() {
        Properties props = new Properties();
        try {
            InputStream in = ConsoleInfo.class.getResourceAsStream(VERSION_RESOURCE);
            if (in != null) {
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            Debug.trace1("cannot read " + VERSION_RESOURCE, e);
        }
        return props.getProperty("version");
    }
}
