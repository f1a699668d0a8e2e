package com.sun.web.console.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the driver as a user does, in its own JVM, on the shipped example instance.
 */
class ConsoleConfigDriverTest {

    @TempDir
    Path base;

    private String out;

    // lays out conf/console/config.properties like the README command, on a free HTTP port
    private void layout() throws Exception {
        String cfg = new String(Files.readAllBytes(Paths.get("conf/console/config.properties")))
            .replace("@BASE@", base.toString())
            .replace("@JAVA_HOME@", System.getProperty("java.home"));
        try (ServerSocket s = new ServerSocket(0)) {
            cfg = cfg.replace("console_httpport=6788", "console_httpport=" + s.getLocalPort());
        }
        Files.createDirectories(base.resolve("conf/console"));
        Files.write(base.resolve("conf/console/config.properties"), cfg.getBytes());
        Files.createDirectories(base.resolve("appserver/config"));
        Files.createFile(base.resolve("appserver/config/asenv.conf"));
    }

    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"),
            "-Dcom.sun.web.console.conf=" + base.resolve("conf"),
            ConsoleConfigDriver.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    void versionHelpUsageAndStatus() throws Exception {
        layout();
        assertEquals(0, run("--version"), out);
        assertTrue(out.startsWith("Console version "), out);
        assertEquals(0, run("-h"), out);
        assertTrue(out.startsWith("Usage: smcwebserver"), out);
        assertEquals(1, run("frobnicate"), out);
        assertTrue(out.startsWith("Usage: smcwebserver"), out);
        assertEquals(0, run("status", "-p"), out);
        assertEquals("running=no", out.trim());
    }

    @Test
    void missingConfigurationIsRefused() throws Exception {
        layout();
        assertEquals(1, run("status", "-i", "other"), out);
        assertTrue(out.contains("Unable to load the console configuration "
            + base.resolve("conf") + File.separator + "other"), out);
    }
}
