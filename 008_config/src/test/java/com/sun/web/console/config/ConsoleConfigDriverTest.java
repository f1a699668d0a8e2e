package com.sun.web.console.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the driver as a user does, in its own JVM, on the shipped example instance (Tomcat from
 * target/apache-tomcat-*).
 */
class ConsoleConfigDriverTest {

    @TempDir
    Path base;

    private String out;
    private int http;

    // lays out conf/console/config.properties like the README command, on free ports
    private void layout() throws Exception {
        String cfg = new String(Files.readAllBytes(Paths.get("conf/console/config.properties")))
            .replace("@BASE@", base.toString())
            .replace("@JAVA_HOME@", System.getProperty("java.home"))
            .replace("@MODULE@", Paths.get("").toAbsolutePath().toString());
        for (String port : new String[] {"6790", "6789", "6788"}) {
            try (ServerSocket s = new ServerSocket(0)) {
                http = s.getLocalPort();
                cfg = cfg.replace("=" + port, "=" + http);
            }
        }
        Files.createDirectories(base.resolve("conf/console"));
        Files.write(base.resolve("conf/console/config.properties"), cfg.getBytes());
    }

    private int get(String path) throws Exception {
        return ((HttpURLConnection) new URL("http://127.0.0.1:" + http + path)
            .openConnection()).getResponseCode();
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

    @AfterEach
    void stopTomcat() throws Exception {
        if (Files.exists(base.resolve("domains"))) {
            run("stop");
        }
    }

    @Test
    void startStatusRestartStop() throws Exception {
        layout();
        assertEquals(0, run("start"), out);
        assertEquals(0, run("status", "-p"), out);
        assertEquals("running=yes", out.trim());
        assertEquals(200, get("/console/html/en/version.txt"));
        assertEquals(0, run("restart"), out);
        assertEquals(0, run("status", "-p"), out);
        assertEquals("running=yes", out.trim());
        assertEquals(0, run("stop"), out);
        assertEquals(0, run("status", "-p"), out);
        assertEquals("running=no", out.trim());
    }

    @Test
    void enableDisable() throws Exception {
        layout();
        Path sp = base.resolve("conf/console/service.properties");
        assertEquals(0, run("enable"), out);
        assertTrue(new String(Files.readAllBytes(sp)).contains("ENABLE=yes"));
        assertEquals(0, run("disable"), out);
        assertFalse(new String(Files.readAllBytes(sp)).contains("ENABLE"));
    }

    @Test
    void registrationsDeployedAndUndeployed() throws Exception {
        layout();
        Path reg = base.resolve("conf/console/prereg/example/example.reg");
        Files.createDirectories(reg.getParent());
        Files.write(reg, ("type=webapp\ncontext=example\nlocation="
            + Paths.get("home/webapps/console/html/en").toAbsolutePath()).getBytes());
        // the container's record of it: its context descriptor
        Path xml = base.resolve("domains/console/conf/com_sun_web_console/localhost/example.xml");
        assertEquals(0, run("start"), out);
        assertEquals(200, get("/example/version.txt"));
        assertTrue(Files.exists(xml));
        Files.delete(reg);
        assertEquals(0, run("restart"), out);
        assertEquals(404, get("/example/version.txt"));
        assertFalse(Files.exists(xml));
    }

    @Test
    void takenHttpPortIsRefused() throws Exception {
        layout();
        try (ServerSocket s = new ServerSocket(http, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(1, run("start"), out);
        }
        assertTrue(out.contains("Run the stop command"), out);
    }
}
