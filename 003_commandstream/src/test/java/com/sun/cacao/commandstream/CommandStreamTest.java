package com.sun.cacao.commandstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.commandstream.impl.CommandOutputMutex;
import com.sun.cacao.commandstream.impl.CommandOutputStream;
import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The module deployed into the embedded container on an instance laid out by
 * 001's mkinstance.sh, reached over TLS with the instance's trust store.
 */
class CommandStreamTest {

    static final String SECRET = "s3cret-pw";

    static final ObjectName ADAPTOR = new ObjectNameFactory("com.sun.cacao.commandstream")
        .getObjectName(CommandStreamAdaptorMBean.class, "cacao-csa-secure");

    @TempDir
    static Path dir;

    static int port;

    static SSLContext tls;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("sh", "../001_cacao/src/main/instance/mkinstance.sh",
            "-c", dir.toString(), String.valueOf(port))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process p = pb.start();
        try (OutputStream in = p.getOutputStream()) {
            in.write((SECRET + "\n").getBytes());
        }
        assertEquals(0, p.waitFor());
        ContainerPrivate.start(dir.toString(), SECRET);
        // the module's classes from the build folder: the jar is made after the tests
        Path xml = Path.of("src/main/descriptor/com.sun.cacao.commandstream.xml");
        Container.deployModule(Files.writeString(dir.resolve(xml.getFileName()),
            Files.readString(xml).replace("commandstream-1.0-SNAPSHOT.jar",
                Path.of("target/classes").toAbsolutePath().toString())).toUri().toURL());
        Properties runtime = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("run/runtime.properties"))) {
            runtime.load(in);
        }
        port = Integer.parseInt(runtime.getProperty("com.sun.cacao.commandstream.adaptor.port"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(KeyStore.getInstance(dir.resolve("security/truststore").toFile(),
                                      SECRET.toCharArray()));
        tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        Container.getMbs().registerMBean(ManagementFactory.getThreadMXBean(),
                                         new ObjectName("java.lang:type=Threading"));
    }

    @AfterAll
    static void stop() {
        ContainerPrivate.stop();
    }

    /**
     * Send a request (command line, newline, input) and read the answer.
     *
     * @return the exit status, a space and the output (both streams).
     */
    static String request(Socket s, String request) throws IOException {
        s.getOutputStream().write((request + "~!")
                                  .getBytes(StandardCharsets.UTF_8));
        InputStream in = s.getInputStream();
        StringBuilder out = new StringBuilder();
        for (int c = in.read(); c != -1; c = in.read()) {
            if ((c == '~') && ((c = in.read()) != '~')) {
                if (c == '!') {
                    break;
                }
                continue; // ~< or ~>: the other stream
            }
            out.append((char) c);
        }
        StringBuilder status = new StringBuilder();
        for (int c = in.read(); (c != '\n') && (c != -1); c = in.read()) {
            status.append((char) c);
        }
        return status + " " + out;
    }

    static Socket login(String password) throws Exception {
        Socket s = tls.getSocketFactory().createSocket("127.0.0.1", port);
        String status = (password.equals(SECRET)) ? "0 " : "1 Login failed\n";
        assertEquals(status, request(s, "saslPlain com.sun.cacao.assert\\u0001"
            + System.getProperty("user.name") + "\n" + password + "\n"));
        return s;
    }

    @Test
    void tlsSessionRunsTheBuiltInCommands() throws Exception {
        String cacao = "com.sun.cacao:type=com.sun.cacao.CacaoMBean";
        try (Socket s = login(SECRET)) {
            assertEquals("0 hello ~ world\n", request(s, "echo hello ~~ world\n"));
            assertEquals("0 0\n", request(s, "last\n"));
            assertTrue(request(s, "queryNames com.sun.cacao:*\n").contains("\ncom.sun.cacao:"
                + "type=com.sun.cacao.ModuleManagerMBean,instance=\"com.sun.cacao.commandstream\"\n"));
            assertEquals("0 ", request(s, "setAttribute java.lang:type=Threading"
                                       + " ThreadContentionMonitoringEnabled true\n"));
            assertEquals("0 true\n", request(s, "getAttribute java.lang:type=Threading"
                                             + " ThreadContentionMonitoringEnabled\n"));
            assertEquals("0 ", request(s, "invoke com.sun.cacao.logging:type="
                + "com.sun.cacao.logging.LoggingManagerMBean setLoggerLevel"
                + " com.sun.cacao.commandstream FINE\n"));
            assertEquals(Level.FINE, Logger.getLogger("com.sun.cacao.commandstream").getLevel());
            assertTrue(request(s, "getAttribute " + cacao + "\n").startsWith("4 "));
            assertEquals("0 ", request(s, "exit\n"));
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        try (Socket s = login("wrong")) {
            assertEquals("3 Log in before running echo\n",
                         request(s, "echo hello\n"));
        }
    }

    @Test
    void mbeanExecutesACommand() throws Exception {
        assertEquals("hi", Container.getMbs().invoke(ADAPTOR, "execute",
            new Object[] {"echo hi", "en"},
            new String[] {String.class.getName(), String.class.getName()}));
    }

    @Test
    void latinLettersStayInWords() throws Exception {
        assertEquals("café ok", Container.getMbs().invoke(ADAPTOR, "execute",
            new Object[] {"echo café ok", "en"},
            new String[] {String.class.getName(), String.class.getName()}));
    }

    @Test
    void registeredCommandRunsOnce() throws Exception {
        Command upper = (args, in, out, err, env) -> {
            out.write(args.toUpperCase().getBytes(StandardCharsets.UTF_8));
            return 0;
        };
        CommandStreamAdaptorModule.registerCommand("test", "upper", upper);
        assertEquals("ABC", Container.getMbs().invoke(ADAPTOR, "execute",
            new Object[] {"upper abc", null},
            new String[] {String.class.getName(), String.class.getName()}));
        assertThrows(Exception.class, () ->
            CommandStreamAdaptorModule.registerCommand("test", "upper", upper));
    }

    /** An output error while switching streams leaves the other stream writable. */
    @Test
    void failedStreamSwitchReleasesTheOutputLock() throws Exception {
        CommandOutputMutex lock = new CommandOutputMutex();
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("closed");
            }
        };
        assertThrows(IOException.class,
            () -> new CommandOutputStream(broken, true, lock).write('x'));
        assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> new CommandOutputStream(OutputStream.nullOutputStream(), false, lock).write('y'));
    }
}
