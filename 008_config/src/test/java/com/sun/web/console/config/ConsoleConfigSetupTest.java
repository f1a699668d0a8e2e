/*
 * Drives ConsoleConfigSetup against an instance directory under a temporary configuration root,
 * with env building the four properties handed to its constructor. One test runs
 * setupConfiguration and then setupPasswords, and checks the created directories, two filled
 * property files and the four values read back from disk. The other test points console_home at a
 * directory named conf and expects ConsoleConfigException from setupConfiguration.
 */
package com.sun.web.console.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sets up an instance as the installation does: its configuration tree from the templates in
 * home/templates and its password store.
 */
class ConsoleConfigSetupTest {

    @TempDir
    Path conf;

    private Properties env(String home) {
        Properties env = new Properties();
        env.setProperty("console_conf", conf.toString());
        env.setProperty("console_instance", "console");
        // The home argument is resolved against the working directory, not the temporary root, so
        // the first test needs the templates under home/ wherever the tests are run.
        env.setProperty("console_home", Paths.get(home).toAbsolutePath().toString());
        env.setProperty("java_home", "/opt/jdk");
        return env;
    }

    @Test
    void setupLaysOutInstanceAndPasswordStore() throws Exception {
        // Created before setup as the directory that console_instance names under console_conf;
        // setup itself is never given this path.
        Path inst = Files.createDirectories(conf.resolve("console"));
        ConsoleConfigSetup setup = new ConsoleConfigSetup(env("home"));
        // setupPasswords writes .pswd into the same instance directory, after setupConfiguration
        // has laid it out.
        setup.setupConfiguration();
        setup.setupPasswords("root", "adminpw", "storepw", "trustpw");
        for (String d : new String[] {"prereg/console", "prereg/legacy", "regcache"}) {
            assertTrue(Files.isDirectory(inst.resolve(d)), d);
        }
        assertTrue(Files.readString(inst.resolve("default.properties"))
            .contains("logging.default.level=INFO"));
        assertTrue(Files.readString(inst.resolve("service.properties"))
            .contains("java.home=/opt/jdk"));
        // A separate manager reads the store from disk, so the values checked are the ones
        // setupPasswords persisted rather than anything held in memory.
        ConsoleConfigPasswordManager pm =
            new ConsoleConfigPasswordManager(inst.resolve(".pswd").toString());
        pm.load();
        assertEquals("root", pm.getValue(ConsoleConfigPasswordManager.ADMIN_NAME_ALIAS));
        assertEquals("adminpw", pm.getValue(ConsoleConfigPasswordManager.ADMIN_PSWD_ALIAS));
        assertEquals("storepw", pm.getValue(ConsoleConfigPasswordManager.KEYSTORE_PSWD_ALIAS));
        assertEquals("trustpw", pm.getValue(ConsoleConfigPasswordManager.TRUSTSTORE_PSWD_ALIAS));
    }

    @Test
    void missingTemplatesAreRefused() throws Exception {
        Files.createDirectories(conf.resolve("console"));
        // conf is also made absolute against the working directory here, not against the temporary
        // root.
        assertThrows(ConsoleConfigException.class,
            () -> new ConsoleConfigSetup(env("conf")).setupConfiguration());
    }
}
