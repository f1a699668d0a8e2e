package com.sun.cacao.commandstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.agent.auth.AssertMechanism;
import com.sun.cacao.agent.auth.CacaoCallbackHandler;
import com.sun.cacao.commandstream.builtin.EchoCommand;
import com.sun.cacao.commandstream.builtin.ExitCommand;
import com.sun.cacao.commandstream.builtin.GetAttribute;
import com.sun.cacao.commandstream.builtin.Invoke;
import com.sun.cacao.commandstream.builtin.LastCommand;
import com.sun.cacao.commandstream.builtin.QueryNames;
import com.sun.cacao.commandstream.builtin.SetAttribute;
import com.sun.cacao.commandstream.impl.CommandStreamAdaptor;
import com.sun.cacao.commandstream.impl.Registry;
import com.sun.cacao.commandstream.impl.authentication.SaslPlainAuthenticatorFactory;
import com.sun.cacao.commandstream.impl.socket.TLSSocketHelper;
import com.sun.cacao.common.instrum.impl.InstrumForwarderStats;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The adaptor over TLS with the built-in commands, as the module sets it up,
 * on the platform MBean server.
 */
class CommandStreamTest {

    @TempDir
    static Path dir;

    static MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    static CommandStreamAdaptor adaptor;

    @BeforeAll
    static void start() throws Exception {
        Path security = Files.createDirectories(dir.resolve("security"));
        String keystore = security.resolve("keystore").toString();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home")
            + "/bin/keytool", "-genkeypair", "-alias", "csa", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-keystore", keystore, "-storepass",
            "secret").inheritIO().start().waitFor());
        Files.copy(security.resolve("keystore"), security.resolve("truststore"));
        Path props = Files.writeString(dir.resolve("cacao.properties"),
            "com.sun.cacao.etc.dir=" + dir
            + "\ncom.sun.cacao.tls.supported.protocols=TLSv1.2\n");
        System.setProperty("cacao.properties", props.toString());
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        AssertMechanism.setPassword("secret");
        CacaoCallbackHandler.getMechanisms().put(
            AssertMechanism.MECHANISM_NAME, new AssertMechanism());

        CommandRegistry.registerCommand("com.sun.cacao", "echo",
                                        new EchoCommand());
        CommandRegistry.registerCommand("com.sun.cacao", "exit",
                                        new ExitCommand());
        CommandRegistry.registerCommand("com.sun.cacao", "last",
                                        new LastCommand());
        CommandRegistry.registerCommand("com.sun.cacao.jmx", "getAttribute",
                                        new GetAttribute(mbs));
        CommandRegistry.registerCommand("com.sun.cacao.jmx", "setAttribute",
                                        new SetAttribute(mbs));
        CommandRegistry.registerCommand("com.sun.cacao.jmx", "invoke",
                                        new Invoke(mbs));
        CommandRegistry.registerCommand("com.sun.cacao.jmx", "queryNames",
                                        new QueryNames(mbs));
        adaptor = new CommandStreamAdaptor("test", mbs, Registry.getInstance(),
            new TLSSocketHelper(), new SaslPlainAuthenticatorFactory(),
            new InstrumForwarderStats());
        adaptor.setHostname("127.0.0.1");
        adaptor.start();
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
        Socket s = SSLSocketFactory.getDefault().createSocket("127.0.0.1",
            adaptor.getLocalPort());
        String status = (password.equals("secret")) ? "0 " : "1 Login failed\n";
        assertEquals(status, request(s,
            "saslPlain com.sun.cacao.assert\\u0001root\n" + password + "\n"));
        return s;
    }

    @Test
    void tlsSessionRunsTheBuiltInCommands() throws Exception {
        try (Socket s = login("secret")) {
            assertEquals("0 hello ~ world\n", request(s, "echo hello ~~ world\n"));
            assertEquals("0 0\n", request(s, "last\n"));
            assertTrue(request(s, "queryNames java.lang:*\n")
                       .contains("\njava.lang:type=Runtime\n"));
            assertEquals("0 ", request(s, "setAttribute java.lang:type=Threading"
                                       + " ThreadContentionMonitoringEnabled true\n"));
            assertEquals("0 true\n", request(s, "getAttribute java.lang:type=Threading"
                                             + " ThreadContentionMonitoringEnabled\n"));
            String logging = "invoke java.util.logging:type=Logging ";
            assertEquals("0 ", request(s, logging
                + "setLoggerLevel com.sun.cacao.commandstream FINE\n"));
            assertEquals("0 FINE\n", request(s, logging
                + "getLoggerLevel com.sun.cacao.commandstream\n"));
            assertTrue(request(s, "getAttribute java.lang:type=Runtime\n")
                       .startsWith("4 "));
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
        ObjectName name = new ObjectName("test:type=CommandStreamAdaptor");
        mbs.registerMBean(new StandardMBean(adaptor,
            CommandStreamAdaptorMBean.class), name);
        assertEquals("hi", mbs.invoke(name, "execute",
            new Object[] {"echo hi", "en"},
            new String[] {String.class.getName(), String.class.getName()}));
    }

    @Test
    void registeredCommandRunsOnce() throws Exception {
        Command upper = (args, in, out, err, env) -> {
            out.write(args.toUpperCase().getBytes(StandardCharsets.UTF_8));
            return 0;
        };
        CommandStreamAdaptorModule.registerCommand("test", "upper", upper);
        assertEquals("ABC", adaptor.execute("upper abc", null));
        assertThrows(Exception.class, () ->
            CommandStreamAdaptorModule.registerCommand("test", "upper", upper));
    }
}
