/*
 * Runs the console configuration driver and ConsoleBootstrap end to end, each as a separate JVM,
 * against a configuration written into a new temporary folder for each test. Every test first
 * calls layout, which copies a checked-in instance configuration, fills in the folder, Java home
 * and module paths, and swaps the fixed ports for free ones. The java method passes the
 * configuration folder to the child as a system property and keeps the child's combined output in
 * out, which the assertions print on failure. The get method probes the started server over HTTP
 * on the port kept in http. The AfterEach hook stops any console whose domain folder exists, so a
 * failed test does not leave a server holding its ports.
 */
package com.sun.web.console.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.web.console.config.sjsas.ConsoleBootstrap;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the driver as a user does, in its own JVM, on the shipped example instance (Tomcat from
 * target/apache-tomcat-*); and ConsoleBootstrap on the application-server stand-in.
 */
class ConsoleConfigDriverTest {

    /**
     * JUnit gives each test a new empty folder; startsInFolderWithPlusInName reassigns the field,
     * and the AfterEach hook then checks the reassigned path.
     */
    @TempDir
    Path base;

    /**
     * Combined standard output and error of the most recent child JVM, used as the failure message
     * of the assertions that follow a run.
     */
    private String out;
    /**
     * Port that replaced 6788, the last of the three ports in layout, which get and the port tests
     * connect to.
     */
    private int http;

    private void layout() throws Exception {
        layout("console");
    }

    // lays out conf/<instance>/config.properties like the README command, on free ports
    private Properties layout(String instance) throws Exception {
        // Read relative to the working directory, which is also substituted for @MODULE@, so tests
        // must run from the module folder; the same relative path is resolved under base for the
        // copy.
        Path conf = Paths.get("conf", instance, "config.properties");
        String cfg = new String(Files.readAllBytes(conf))
            .replace("@BASE@", base.toString())
            .replace("@JAVA_HOME@", System.getProperty("java.home"))
            .replace("@MODULE@", Paths.get("").toAbsolutePath().toString());
        // Each fixed port is swapped for one the system reports free: the socket binds port 0, its
        // number is read, and it closes on leaving the try so the child can bind it; every "=6790"
        // style occurrence gets the same new port.
        for (String port : new String[] {"6790", "6789", "6788"}) {
            try (ServerSocket s = new ServerSocket(0)) {
                http = s.getLocalPort();
                cfg = cfg.replace("=" + port, "=" + http);
            }
        }
        Files.createDirectories(base.resolve("conf").resolve(instance));
        Files.write(base.resolve(conf), cfg.getBytes());
        // Returns the environment the driver will see, for tests that call ConsoleConfigSetup in
        // process.
        return new ConsoleConfigFactory().loadEnv(base.resolve("conf").toString(), instance);
    }

    private int get(String path) throws Exception {
        return ((HttpURLConnection) new URL("http://127.0.0.1:" + http + path)
            .openConnection()).getResponseCode();
    }

    private int run(String... args) throws Exception {
        return java(ConsoleConfigDriver.class, args);
    }

    // runs a main class, the stand-in commands recording in base/smreg.log and base/asadmin.log
    private int java(Class<?> main, String... args) throws Exception {
        // The child uses the test's Java and class path, so it sees the compiled classes, and the
        // system property points it at the configuration under base.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"),
            "-Dcom.sun.web.console.conf=" + base.resolve("conf"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("SMREG_LOG", base.resolve("smreg.log").toString());
        pb.environment().put("ASADMIN_LOG", base.resolve("asadmin.log").toString());
        Process p = pb.start();
        // Reading the whole output before waitFor keeps the child from blocking on a full pipe;
        // readAllBytes returns at end of stream, once the child closes its output.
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
        // An unknown command prints the usage too, but exits 1.
        assertEquals(1, run("frobnicate"), out);
        assertTrue(out.startsWith("Usage: smcwebserver"), out);
        assertEquals(0, run("status", "-p"), out);
        assertEquals("running=no", out.trim());
    }

    @Test
    void missingConfigurationIsRefused() throws Exception {
        layout();
        // Only the console instance has been laid out, so the message must name base/conf/other.
        assertEquals(1, run("status", "-i", "other"), out);
        assertTrue(out.contains("Unable to load the console configuration "
            + base.resolve("conf") + File.separator + "other"), out);
    }

    @AfterEach
    void stopTomcat() throws Exception {
        // The domain folder appears once a start has run; tests that never start the console skip
        // the stop.
        if (Files.exists(base.resolve("domains/console"))) {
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
    void refusedManagerLoginIsReported() throws Exception {
        Properties env = layout("console");
        assertEquals(0, run("start"), out);
        ConsoleConfigPasswordManager pm = new ConsoleConfigPasswordManager(
            base.resolve("conf/console/.pswd").toString());
        pm.load();
        // Keeps the admin name and store passwords from .pswd but changes the admin password to
        // otherpw, so the running server and the configuration disagree.
        new ConsoleConfigSetup(env).setupPasswords(
            pm.getValue(ConsoleConfigPasswordManager.ADMIN_NAME_ALIAS), "otherpw",
            pm.getValue(ConsoleConfigPasswordManager.KEYSTORE_PSWD_ALIAS),
            pm.getValue(ConsoleConfigPasswordManager.TRUSTSTORE_PSWD_ALIAS));
        // Restart must fail with the refused-login message, and the status check after it expects
        // the console left stopped.
        assertEquals(1, run("restart"), out);
        assertTrue(out.contains("The manager refused the user name or password."), out);
        assertEquals(0, run("status", "-p"), out);
        assertEquals("running=no", out.trim());
    }

    @Test
    void localSetAtEveryStart() throws Exception {
        layout();
        URL other = new URL("http://127.0.0.2:" + http + "/console/html/en/version.txt");
        assertEquals(0, run("start"), out);
        assertEquals(0, run("restart", "--local"), out);
        assertEquals(200, get("/console/html/en/version.txt"));
        // With --local the console must refuse this address; the plain restart after it must
        // accept it again, so the setting is applied at each start, not kept.
        assertThrows(ConnectException.class, () -> other.openStream());
        assertEquals(0, run("restart"), out);
        assertEquals(200, ((HttpURLConnection) other.openConnection()).getResponseCode());
    }

    @Test
    void enableDisable() throws Exception {
        layout();
        Path sp = base.resolve("conf/console/service.properties");
        assertEquals(0, run("enable"), out);
        assertTrue(new String(Files.readAllBytes(sp)).contains("ENABLE=yes"));
        assertEquals(0, run("disable"), out);
        // Disable must remove the ENABLE key, not just give it another value.
        assertFalse(new String(Files.readAllBytes(sp)).contains("ENABLE"));
    }

    @Test
    void registrationsDeployedAndUndeployed() throws Exception {
        layout();
        Path reg = base.resolve("conf/console/prereg/example/example.reg");
        Files.createDirectories(reg.getParent());
        // The registration serves the console's own en html folder, so version.txt exists under
        // the new context.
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
    void startsInFolderWithPlusInName() throws Exception {
        // Must come before layout so the @BASE@ path, and the files written there, contain the
        // plus sign.
        base = base.resolve("c++");
        layout();
        assertEquals(0, run("start"), out);
        assertEquals(200, get("/console/html/en/version.txt"));
    }

    @Test
    void olderRegistrationsUpgradedOnce() throws Exception {
        layout();
        Path old = base.resolve("old/var/opt/webconsole");
        Files.createDirectories(old);
        // Each old line is pipe-separated; the module line must become a .reg file named after the
        // class with dots as underscores, and the plugin line a single smreg add call.
        Files.write(old.resolve("registered_modules"),
            "ConsoleLogin|com.example.LegacyLoginModule|optional\n".getBytes());
        Files.write(old.resolve("registered_plugins"),
            "example|example_1|/opt/example|1.0|Example\n".getBytes());
        Files.write(base.resolve("conf/console/config.properties"),
            ("console_upgrade_home=" + base.resolve("old") + "\n").getBytes(),
            StandardOpenOption.APPEND);
        assertEquals(0, run("start"), out);
        assertTrue(Files.readString(base.resolve(
            "conf/console/prereg/legacy/com_example_LegacyLoginModule.reg"))
            .contains("type=loginmodule"));
        assertEquals("-q add -a -x example /opt/example\n",
            Files.readString(base.resolve("smreg.log")));
        // A second start must not repeat the upgrade, so the smreg log keeps its one line.
        assertEquals(0, run("start"), out);
        assertEquals(1, Files.readAllLines(base.resolve("smreg.log")).size());
    }

    @Test
    void bootstrapOnTheApplicationServerStandIn() throws Exception {
        Properties env = layout("appserver");
        // Folders the bootstrap run expects under base, created before it runs.
        Files.createDirectories(base.resolve("base/tmp"));
        Files.createDirectories(base.resolve("webapps/example"));
        new ConsoleConfigSetup(env).setupPasswords("admin", "adminpw", "storepw", "trustpw");
        assertEquals(0, java(ConsoleBootstrap.class, base.resolve("conf").toString(),
            "appserver"), out);
        // Steps expected in the output, including an undeploy that must fail with a stack trace.
        for (String step : new String[] {"CREATED A NEW DOMAIN. return code: 0",
                "STARTED NEW DOMAIN. return code: 0", "DONE: Deploy Example Web Module",
                "Undeploy Example Web Module should fail\nSTACK TRACE"}) {
            assertTrue(out.contains(step), out);
        }
        assertTrue(out.contains("not connected to the domain"), out);
        Path dom = base.resolve("domains/appserver/config");
        assertTrue(Files.readString(dom.resolve("login.conf")).contains("ConsoleLogin"));
        assertTrue(Files.exists(dom.resolve("wccerts.jks")));
        List<String> calls = Files.readAllLines(base.resolve("asadmin.log"));
        // create-domain must be the first asadmin call and start-domain the second.
        assertTrue(calls.get(0).startsWith("create-domain") && calls.get(1)
            .startsWith("start-domain"), calls.toString());
    }

    @Test
    void takenHttpPortIsRefused() throws Exception {
        layout();
        // Holds the HTTP port on loopback for the whole start; the socket closes after the run,
        // before the output check.
        try (ServerSocket s = new ServerSocket(http, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(1, run("start"), out);
        }
        assertTrue(out.contains("Run the stop command"), out);
    }
}
