package com.sun.cacao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Instances laid out by src/main/instance/mkinstance.sh for the tests, and
 * the cacao-jmxmp client that reaches them.
 */
public final class Instances {

    public static final String SECRET = "s3cret-pw";

    /**
     * Lay out an instance in dir, with the suexec stand-in and the logging
     * module, listening on a free local port.
     * @return the port
     */
    public static int instance(Path dir) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("sh",
            "src/main/instance/mkinstance.sh", "-c", dir.toString(), "" + port)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process p = pb.start();
        p.getOutputStream().write((SECRET + "\n").getBytes());
        p.getOutputStream().close();
        assertEquals(0, p.waitFor());
        return port;
    }

    /** Connect to the instance on port, the env keys named without "com.sun.cacao.". */
    public static JMXConnector connect(int port, String... keysAndValues)
        throws Exception {
        Map<String, Object> env = new HashMap<>();
        env.put("com.sun.cacao.trustserver", "true");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            env.put("com.sun.cacao." + keysAndValues[i], keysAndValues[i + 1]);
        }
        return JMXConnectorFactory.connect(new JMXServiceURL(
            "service:jmx:cacao-jmxmp://127.0.0.1:" + port + "/"), env);
    }

    /** Connect to the instance on port as this user through the well-known login. */
    public static JMXConnector wellKnown(int port, String secret) throws Exception {
        return connect(port, "wellknown", "true", "saslid",
                       System.getProperty("user.name"), "saslpass", secret);
    }
}
