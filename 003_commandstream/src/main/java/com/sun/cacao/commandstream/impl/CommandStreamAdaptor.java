package com.sun.cacao.commandstream.impl;

import com.sun.cacao.agent.auth.CacaoCallbackHandler;
import com.sun.cacao.agent.auth.CallbackInfo;
import com.sun.cacao.commandstream.Command;
import com.sun.cacao.commandstream.CommandStreamAdaptorMBean;
import com.sun.cacao.commandstream.builtin.impl.SaslPlain;
import com.sun.cacao.commandstream.impl.authentication.SaslPlainAuthenticatorFactory;
import com.sun.cacao.commandstream.impl.socket.SocketHelper;
import com.sun.cacao.common.instrum.impl.InstrumForwarderStats;
import com.sun.cacao.common.instrum.impl.InstrumTimes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.security.auth.Subject;

/**
 * The command-stream adaptor: accepts clients on a server socket and runs
 * one session per client.
 * <p>
 * A request is a command line ended by a newline, followed by the input of
 * the command, the whole ended by <code>~!</code> and <code>~</code> sent
 * as <code>~~</code> (see {@link CommandInputStream}); blank lines before
 * the command line are skipped.
 * The answer is the output of the command (see {@link CommandOutputStream}),
 * then <code>~!</code>, the exit status in decimal and a newline. A session
 * first logs in with <code>saslPlain [authzid] authcid</code> and the
 * password as the first input line; before that only the commands of
 * {@link #PRE_LOGIN} run. Exit statuses of the adaptor itself: 1 command
 * failure or failed login, 2 unknown command, 3 login required.
 */
public class CommandStreamAdaptor implements CommandStreamAdaptorMBean {

    /**
     * The name of the login command.
     */
    public static final String LOGIN = "saslPlain";

    /**
     * Commands allowed before the login.
     */
    public static final List PRE_LOGIN = Arrays.asList(new String[] {
        LOGIN, "exit", "last", "setLocale", "setEncoding"});

    private static Logger logger =
        Logger.getLogger("com.sun.cacao.commandstream");

    private final String name;

    private final Registry registry;

    private final SocketHelper socketHelper;

    private final SaslPlainAuthenticatorFactory authenticatorFactory;

    private final InstrumForwarderStats stats;

    private String hostname = null;

    private int port = 0;

    private ServerSocket serverSocket = null;

    private final Set sessions = new HashSet();

    /**
     * Constructor.
     *
     * @param name the adaptor instance name.
     * @param mbs the MBean server of the commands (they hold it already).
     * @param registry the commands.
     * @param socketHelper the transport.
     * @param authenticatorFactory makes the login servers.
     * @param stats the statistics to update per command and connection.
     */
    public CommandStreamAdaptor(String name, MBeanServer mbs,
                                Registry registry, SocketHelper socketHelper,
                                SaslPlainAuthenticatorFactory
                                authenticatorFactory,
                                InstrumForwarderStats stats) {
        this.name = name;
        this.registry = registry;
        this.socketHelper = socketHelper;
        this.authenticatorFactory = authenticatorFactory;
        this.stats = stats;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * @param port the port to listen on, 0 for any free port.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the configured port.
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the port listened on once started.
     */
    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Open the server socket and start accepting clients.
     */
    public synchronized void start() throws Exception {
        serverSocket = socketHelper.createServerSocket(hostname, port);
        final ServerSocket listening = serverSocket;
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        Thread session = new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }, name + "-session");
                        session.setDaemon(true);
                        session.start();
                    } catch (IOException e) {
                        logger.log(Level.FINE, "accept failed", e);
                    }
                }
            }
        }, name + "-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Close the server socket and the open sessions.
     */
    public synchronized void stop() throws IOException {
        serverSocket.close();
        synchronized (sessions) {
            for (Object socket : sessions.toArray()) {
                ((Socket) socket).close();
            }
        }
    }

    /**
     * Run a command line with no input, as the caller.
     *
     * @return the standard output, less its last newline.
     *
     * @exception Exception the exit status is not 0; the message holds the
     *            error output.
     */
    public String execute(String line, String locale) throws Exception {
        Locale saved = CommandStreamUtils.getSessionLocale();
        if (locale != null) {
            CommandStreamUtils.setSessionLocale(
                Locale.forLanguageTag(locale.replace('_', '-')));
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            String[] parts = line.trim().split("\\s+", 2);
            int status = run(registry.getCommand(parts[0]), parts,
                             new ByteArrayInputStream(new byte[0]), out, err,
                             new HashMap(), null);
            String encoding = CommandStreamUtils.getSessionEncoding();
            if (status != 0) {
                throw new Exception(CommandStreamUtils.getMessage(
                    "command.failed", Integer.toString(status),
                    err.toString(encoding).trim()));
            }
            String result = out.toString(encoding);
            return result.endsWith("\n")
                ? result.substring(0, result.length() - 1) : result;
        } finally {
            CommandStreamUtils.setSessionLocale(saved);
        }
    }

    /**
     * One client session, in its own thread.
     */
    private void serve(Socket socket) {
        String cnx = "csa://" + socket.getInetAddress().getHostName() + ":"
            + socket.getPort();
        synchronized (sessions) {
            sessions.add(socket);
        }
        stats.connectionAdd(cnx);
        try {
            Subject connection;
            try {
                connection = socketHelper.extractSubject(socket);
            } catch (Exception e) {
                stats.incrFailedConnections(1);
                throw e;
            }
            InputStream raw = new BufferedInputStream(socket.getInputStream());
            OutputStream sock =
                new BufferedOutputStream(socket.getOutputStream());
            Map env = new HashMap();
            Subject subject = null;

            while (env.get(CommandStreamUtils.EXIT) == null) {
                raw.mark(1);
                if (raw.read() == -1) {
                    break;
                }
                raw.reset();
                CommandInputStream in = new CommandInputStream(raw);
                String line;
                do {
                    line = CommandStreamUtils.readEncoded(in, '\n');
                } while ((line != null) && (line.trim().length() == 0));
                if (line == null) {
                    continue;
                }
                String[] parts = line.trim().split("\\s+", 2);
                CommandOutputMutex mutex = new CommandOutputMutex();
                OutputStream out = new CommandOutputStream(sock, false, mutex);
                OutputStream err = new CommandOutputStream(sock, true, mutex);
                int status;

                if (parts[0].equals(LOGIN)) {
                    CacaoCallbackHandler.setThreadLocalCallbackInfo(
                        new CallbackInfo(null, false));
                    status = run(new SaslPlain(
                        authenticatorFactory.createSaslServer()), parts, in,
                        out, err, env, null);
                    CallbackInfo info =
                        CacaoCallbackHandler.getThreadLocalCallbackInfo();
                    subject = null;
                    if ((status == 0) && (info.getSubject() != null)
                        && (info.getSecurityException() == null)) {
                        subject = info.getSubject();
                        subject.getPrincipals().addAll(
                            connection.getPrincipals());
                        subject.getPublicCredentials().addAll(
                            connection.getPublicCredentials());
                    } else {
                        stats.incrAuthenticationFailure(1);
                        CommandStreamUtils.writeEncoded(err,
                            CommandStreamUtils.getMessage("login.failed"));
                        status = (status == 0) ? 1 : status;
                    }
                } else if ((subject == null)
                           && !PRE_LOGIN.contains(parts[0])) {
                    CommandStreamUtils.writeEncoded(err,
                        CommandStreamUtils.getMessage("login.required",
                                                      parts[0]));
                    status = 3;
                } else {
                    status = run(registry.getCommand(parts[0]), parts, in,
                                 out, err, env, subject);
                }
                env.put(CommandStreamUtils.LAST_STATUS, Integer.valueOf(status));

                // skip what the command left of its input
                while (in.read() != -1) {
                }
                sock.write(("~!" + status + "\n").getBytes("US-ASCII"));
                sock.flush();
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "session " + cnx + " ended", e);
        } finally {
            stats.connectionRemove(cnx);
            synchronized (sessions) {
                sessions.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                logger.log(Level.FINE, "close failed", e);
            }
        }
    }

    /**
     * Run a command, as the subject if not null, and count it.
     *
     * @param parts the command name and the rest of its line, if any.
     */
    private int run(final Command command, String[] parts,
                    final InputStream in, final OutputStream out,
                    final OutputStream err, final Map env, Subject subject)
        throws IOException {
        if (command == null) {
            CommandStreamUtils.writeEncoded(err,
                CommandStreamUtils.getMessage("command.unknown", parts[0]));
            return 2;
        }
        final String arguments = (parts.length > 1) ? parts[1] : "";
        long start = InstrumTimes.getNsTime();
        int status;
        try {
            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return Integer.valueOf(
                        command.execute(arguments, in, out, err, env));
                }
            };
            status = ((Integer) ((subject == null) ? action.run()
                                 : Subject.doAs(subject, action))).intValue();
        } catch (Exception e) {
            Throwable cause = (e instanceof PrivilegedActionException)
                ? e.getCause() : e;
            CommandStreamUtils.writeEncoded(err, cause.toString());
            status = 1;
        }
        if (status == 0) {
            stats.incrNumberOfOperations();
        } else {
            stats.incrNumberOfFailedOperations();
        }
        stats.updateTimes(InstrumTimes.getNsTime() - start);
        return status;
    }
}
