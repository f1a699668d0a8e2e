/*
 * Checks the console logger's level and resource bundle. Checks that the "com.sun.web" debug
 * logger has level SEVERE and a single handler. Then loads a second copy of ConsoleLogService,
 * whose static state is empty, to show that a settings file's "trace" level becomes FINEST.
 */
package com.sun.management.services.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console log service's loggers.
 */
class ConsoleLogServiceTest {

    @Test
    void loggersTakeTheirLevelsBundleAndOneHandler(@TempDir Path dir) throws Exception {
        Logger console = ConsoleLogService.getConsoleLogger();
        assertEquals(Level.INFO, console.getLevel());
        assertEquals("com.sun.management.services.logging.resources.Resources",
                console.getResourceBundleName());
        assertNotNull(console.getResourceBundle());

        // These two calls come before the handler count, so the count of 1 holds even after
        // repeated look-ups.
        ConsoleLogService.getDebugLogger();
        ConsoleLogService.getNamedLogger(null);
        Logger debug = ConsoleLogService.getNamedLogger("com.sun.web");
        assertEquals(Level.SEVERE, debug.getLevel());
        assertEquals(1, debug.getHandlers().length);

        // The service reads its settings once: a fresh copy of it reads the settings file.
        Path settings = Files.writeString(dir.resolve("console.properties"),
                "logging.default.level=trace\n");
        // Set before the fresh class is loaded, because that copy reads its settings when it is
        // first used. The finally block clears it so later tests do not read the file.
        System.setProperty("webconsole.config.file", settings.toString());
        URL classes = ConsoleLogService.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent keeps the loader from delegating to the application class path. The copy
        // therefore loads ConsoleLogService anew from its code location, with fresh statics. The
        // cast to Logger still works because Logger comes from the platform, which both copies
        // share.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] { classes }, null)) {
            Object logger = fresh.loadClass(ConsoleLogService.class.getName())
                    .getMethod("getConsoleLogger").invoke(null);
            assertEquals(Level.FINEST, ((Logger) logger).getLevel());
        } finally {
            System.clearProperty("webconsole.config.file");
        }
    }
}
