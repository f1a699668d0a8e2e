/*
 * Wraps another JMXConnector and passes every operation straight to it except connect, which goes
 * through ConnectionCreator so the connection attempt can be limited by a timeout read from the
 * environment map. ConnectionCreator runs the wrapped connector's connect on its own thread and
 * waits up to that timeout. It shares a result field and a timed-out flag between the waiting
 * caller and the worker, guarded by its own monitor, to decide whether the caller gets success,
 * the connect failure, or a timeout. The no-argument connect reuses the map given to the
 * constructor.
 */
package com.sun.cacao.agent.impl;

import com.sun.cacao.agent.JmxClient;

import java.io.IOException;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.security.auth.Subject;

/**
 * This is the Cacao JMX connector that wraps the underlying Cacao JMX connector.
 * It basically implements the same interface with an added optional
 * connection timeout.
 */
public class CacaoConnector
    implements javax.management.remote.JMXConnector {

    /**
     * The JMX client connector.
     */
    private JMXConnector wrappedConnector;

    /**
     * The connection environment map.
     */
    private Map connectionEnv;

    /**
     * Creates a new instance of <code>CacaoConnector</code>.
     */
    public CacaoConnector(JMXConnector wrappedConnector,
                          Map connectionEnv) {
        this.wrappedConnector = wrappedConnector;
        this.connectionEnv = connectionEnv;
    }

    /**
     * @see javax.management.remote.JMXConnector#connect()
     */
    public void connect() throws IOException {
        // The map captured at construction is used, so a timeout set there also applies to this
        // form.
        connect(connectionEnv);
    }

    /**
     * @see javax.management.remote.JMXConnector#connect(Map)
     */
    public void connect(Map env) throws IOException {
        // A new ConnectionCreator is built for each call, so result and timeout state never carry
        // over between connect attempts.
        ConnectionCreator cc = new ConnectionCreator(wrappedConnector, env);
        cc.connect();
    }

    /**
     * @see javax.management.remote.JMXConnector#getMBeanServerConnection()
     */
    public javax.management.MBeanServerConnection
    getMBeanServerConnection() throws IOException {
        // No timeout applies here; only connect is bounded.
        return wrappedConnector.getMBeanServerConnection();
    }

    /**
     * @see javax.management.remote.JMXConnector#getMBeanServerConnection(Subject)
     */
    public javax.management.MBeanServerConnection
    getMBeanServerConnection(Subject delegationSubject) throws IOException {
        return wrappedConnector.getMBeanServerConnection(delegationSubject);
    }

    /**
     * @see javax.management.remote.JMXConnector#close()
     */
    public void close() throws IOException {
        wrappedConnector.close();
    }

    /**
     * @see javax.management.remote.JMXConnector#addConnectionNotificationListener
     */
    public void addConnectionNotificationListener(NotificationListener listener,
                                                  NotificationFilter filter,
                                                  Object handback) {
        wrappedConnector.addConnectionNotificationListener(listener,
                                                           filter,
                                                           handback);
    }

    /**
     * @see javax.management.remote.JMXConnector#removeConnectionNotificationListener
     */
    public void removeConnectionNotificationListener(NotificationListener listener)
        throws ListenerNotFoundException {
        wrappedConnector.removeConnectionNotificationListener(listener);
    }

    /**
     * @see javax.management.remote.JMXConnector#removeConnectionNotificationListener
     */
    public void removeConnectionNotificationListener(NotificationListener l,
                                                     NotificationFilter f,
                                                     Object handback)
        throws ListenerNotFoundException {
        wrappedConnector.removeConnectionNotificationListener(l,
                                                              f,
                                                              handback);
    }

    /**
     * @see javax.management.remote.JMXConnector#getConnectionId
     */
    public String getConnectionId() throws IOException {
        return wrappedConnector.getConnectionId();
    }


    //
    // A class that allows to spawn the connection process in a thread
    //
    public static class ConnectionCreator implements Runnable {
        JMXConnector connector;
        Map env;

        /**
         * Set by the worker thread, to the connector on success or to the Throwable on failure.
         */
        volatile Object result;  // null = not completed yet
        /**
         * Set by the waiting caller when its wait runs out, so the worker knows its connection
         * will never be used.
         */
        volatile boolean isTimedOut;

        public ConnectionCreator(JMXConnector connector, Map env) {
            this.connector = connector;
            this.env = env;
        }

        public void connect() throws IOException {

            // Zero or a negative value means no timeout. A missing parameter, or one that doesn't
            // parse, e.g. "abc", leaves it at zero because the exception is swallowed.
            int timeoutMillis = 0;
            try {
                String timeoutStr =
                    JmxClient.getStringParameter(env, "com.sun.cacao.connection.timeout.millis");
                if (timeoutStr != null) {
                    timeoutMillis = Integer.parseInt(timeoutStr);
                }
            } catch (Exception e) {}

            // With no timeout the connect runs on the caller's thread, and any exception
            // propagates unchanged.
            if (timeoutMillis <= 0) {
                connector.connect(env);
                return;
            }

            Thread thr = new Thread(this, "JmxClient-connection");
            thr.start();
            try {
                // join returns once the timeout passes even if the worker is still connecting, and
                // an interrupt also ends the wait early. Both cases fall through to the result
                // check.
                thr.join(timeoutMillis);
            } catch (InterruptedException e) {
                // ignore
            }
            // The check and the flag are set under the same lock run() holds when it stores a
            // connector. Either the worker publishes first and the caller sees success, or the
            // caller marks the timeout first and the worker closes its connection.
            synchronized(this) {
                if (result == null) {
                    isTimedOut = true;
                    throw new IOException("Connection timed out");
                }
            }
            if (result instanceof JMXConnector) return; // OK!
            if (result instanceof Throwable) {
                try {
                    // The stored Throwable is rethrown only so the catch clauses below can sort it
                    // by type.
                    throw (Throwable) result;
                } catch (IOException ioe) {
                    // Add the current stack trace to get correct info
                    // about the cause of this exception
                    IOException e = new IOException(ioe.getMessage());
                    e.initCause(ioe);
                    throw e;
                } catch (RuntimeException re) {
                    throw re;
                } catch (Error e) {
                    throw e;
                } catch (Throwable th) {
                    // Checked exceptions other than IOException can't be declared here, so they
                    // are wrapped unchecked.
                    throw new RuntimeException("Unexpected", th);
                }
            }
            // run() stores only the connector or a Throwable, so this is reached only if result
            // holds something else.
            throw new IOException("Should not reach here");
        }

        public void run() {
            try {
                // Runs on the worker thread and may keep blocking after the caller has given up.
                connector.connect(env);
                synchronized(this) {
                    // If the caller has already timed out, throwing here sends the fresh
                    // connection into the catch below, where it is closed.
                    if (isTimedOut) {
                        throw new IOException("Closed connection " +
                                              "because of timeout");
                    }
                    result = connector;
                }
            } catch (Throwable th) {
                // Stored outside the lock. After a timeout the caller has already thrown, so
                // nothing reads this value.
                result = th;
                if (connector != null) {
                    try {
                        // Closing releases a connection that is half-opened or no longer wanted.
                        // Errors from close are ignored so that result keeps the original cause.
                        connector.close();
                    } catch (Exception e) {}
                }
            }
        }
    }
}
