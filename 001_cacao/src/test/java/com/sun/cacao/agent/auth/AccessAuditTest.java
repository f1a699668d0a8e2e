/*
 * Starts one embedded container for all the tests, with an extra role login and auditing of reads
 * turned on. Through the cacao-jmxmp client, the tests check that the role may read the logging
 * manager but not write it, and that both calls are written to the audit log. They also check that
 * a wrong role password is refused when connecting, and that a connection without credentials
 * opens but may not read.
 */
package com.sun.cacao.agent.auth;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.Instances;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.cacao.logging.LoggingManagerMBean;
import com.sun.cacao.logging.impl.LoggingModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Access control and audit of MBean calls made through the cacao-jmxmp
 * client on the embedded daemon, by a role that may read but not write.
 */
class AccessAuditTest {

    /**
     * Static because the container started in start() serves every test, so its directory must
     * last for the whole class.
     */
    @TempDir
    static Path dir;

    private static int port;

    /**
     * Name of the logging manager MBean, built with the logging module's name factory and no
     * instance part.
     */
    private static final ObjectName LOGGING = new ObjectNameFactory(
        LoggingModule.class).getObjectName(LoggingManagerMBean.class, null);

    @BeforeAll
    static void start() throws Exception {
        port = Instances.instance(dir);
        String user = System.getProperty("user.name");
        // The login file and the read-audit setting are written before the container starts, so
        // the started container already sees them; the second line gives the role monitor its own
        // password.
        Files.writeString(dir.resolve("etc/suexec.passwd"),
                          user + ":pw\nmonitor:rpw\n");
        Files.writeString(dir.resolve("private/cacao.properties"),
                          "audit.reads=true\n", StandardOpenOption.APPEND);
        ContainerPrivate.start(dir.toString(), Instances.SECRET);
    }

    @AfterAll
    static void stop() {
        ContainerPrivate.stop();
    }

    private static MBeanServerConnection connect(String rolePass)
        throws Exception {
        // Logs in as the current user and takes the role monitor with rolePass, so a wrong
        // rolePass already fails here, as wrongRolePasswordIsRefused expects.
        return Instances.connect(port, "username", System.getProperty("user.name"),
            "userpass", "pw", "rolename", "monitor", "rolepass", rolePass)
            .getMBeanServerConnection();
    }

    @Test
    void roleReadsButIsRefusedWritesAndBothAreAudited() throws Exception {
        MBeanServerConnection c = connect("rpw");
        assertTrue(c.getAttribute(LOGGING, "KnownLoggers") instanceof Map);
        assertThrows(SecurityException.class, () -> c.invoke(LOGGING,
            "setLoggerLevel", new Object[] {"com.sun.cacao", "FINE"},
            new String[] {String.class.getName(), String.class.getName()}));

        String audit = Files.readString(dir.resolve("logs/audit-cacao.0"));
        // Audit lines name the caller as "[user:role] " followed by the operation, the MBean and
        // the attribute or operation; for a user u this prefix is "[u:monitor] ".
        String who = "[" + System.getProperty("user.name") + ":monitor] ";
        assertTrue(audit.contains("ALLOWED: " + who + "GET_ATTRIBUTE " +
                                  LOGGING + " KnownLoggers"), audit);
        assertTrue(audit.contains("REFUSED: " + who + "INVOKE " + LOGGING +
                                  " setLoggerLevel"), audit);
    }

    @Test
    void wrongRolePasswordIsRefused() {
        assertThrows(SecurityException.class, () -> connect("wrong"));
    }

    @Test
    void publicLoginConnectsButMayNotRead() throws Exception {
        try (JMXConnector c = Instances.connect(port)) {
            assertThrows(SecurityException.class, () ->
                c.getMBeanServerConnection().getAttribute(LOGGING, "KnownLoggers"));
        }
    }
}
