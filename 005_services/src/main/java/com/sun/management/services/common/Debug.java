package com.sun.management.services.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug traces of the console services. They go to the "com.sun.web" debug logger directly,
 * not through the ConsoleLogService (which traces here while it initialises): level 1 at FINE
 * ("debug"), level 3 at FINEST ("trace"), shown as <code>logging.debug.level</code> allows.
 */
public final class Debug {

    private static final Logger LOGGER = Logger.getLogger("com.sun.web");

    private Debug() {
    }

    public static void trace1(String msg) {
        LOGGER.log(Level.FINE, msg);
    }

    public static void trace1(String msg, Throwable t) {
        LOGGER.log(Level.FINE, msg, t);
    }

    public static void trace3(String msg) {
        LOGGER.log(Level.FINEST, msg);
    }
}
