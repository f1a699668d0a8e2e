package com.sun.management.services.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

/**
 * Handler of the console and debug Loggers: writes every record it is given to System.err;
 * the Loggers' levels decide what reaches it.
 */
public class ConsoleDebugHandler extends ConsoleHandler {

    public ConsoleDebugHandler() {
        setLevel(Level.ALL);
    }
}
