package com.sun.cacao.container.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles uncaught exceptions: logs the Thread death
 * (warning level) then calls <code>System.exit()</code> if the <code>Throwable</code>
 * indicates a critical condition like
 * an <code>OutOfMemoryError</code> or a <code>VirtualMachineError</code>.
 */
public class UncaughtExceptionHandler {
    public static Logger logger = Logger.getLogger("com.sun.cacao.container.impl");

    public UncaughtExceptionHandler() {
    }
    
    /**
     * Static, so callers must delegate to it explicitly. Logging sits in try so the exit check
     * below still runs if logging throws.
     */
    public static void uncaughtException(Thread t, Throwable e) {
        try {
            logger.log(Level.WARNING, "Thread death - " + 
                t.getName() + " threw " + e.getClass().getName() + " : " +
                e.getMessage(), e);
        } finally {
            // Only VM errors stop the process, with status 2. Other throwables are just logged and
            // end only their thread.
            if (e instanceof java.lang.OutOfMemoryError ||
                e instanceof java.lang.VirtualMachineError) {
                try {
                    logger.log(Level.WARNING, "Unstable VM due to thrown Error, exiting");
                } finally {
                    // In finally so the process exits even if this log call fails.
                    System.exit(2);
                }
            }
        }

    }
}
