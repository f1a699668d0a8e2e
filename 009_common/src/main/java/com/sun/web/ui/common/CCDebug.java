package com.sun.web.ui.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace output of the web UI components: trace1 for failures worth noting,
 * trace3 for detail. Both go to the "com.sun.web.ui" logger.
 */
public class CCDebug {
    private static final Logger LOGGER = Logger.getLogger("com.sun.web.ui");

    private CCDebug() {
    }

    public static void trace1(String msg) {
        LOGGER.fine(msg);
    }

    public static void trace1(String msg, Throwable t) {
        LOGGER.log(Level.FINE, msg, t);
    }

    public static void trace3(String msg) {
        LOGGER.finest(msg);
    }
}
