package com.sun.web.ui.util;

import java.util.logging.Logger;

/**
 * Log messages of the web UI components and their beans, through the
 * "com.sun.web.ui" logger.
 */
public class LogUtil {
    private static final Logger LOGGER = Logger.getLogger("com.sun.web.ui");

    private LogUtil() {
    }

    public static void fine(String msg) {
        LOGGER.fine(msg);
    }

    public static void info(String msg) {
        LOGGER.info(msg);
    }

    public static void severe(String msg) {
        LOGGER.severe(msg);
    }
}
