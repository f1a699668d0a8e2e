package com.sun.cacao.agent;

import com.sun.cacao.agent.auth.AssertMechanism;
import com.sun.cacao.agent.auth.CacaoCallbackHandler;
import com.sun.cacao.agent.auth.Credential;
import com.sun.cacao.agent.auth.PublicMechanism;
import com.sun.cacao.agent.auth.RoleMechanism;
import com.sun.cacao.agent.auth.SystemMechanism;
import com.sun.cacao.agent.impl.CacaoConnector;
import com.sun.cacao.common.utils.impl.ContainerUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Client side of the container's JMXMP connector: builds connectors that
 * log in with the container's mechanisms (see
 * {@link CacaoCallbackHandler}). The port is the connection environment's
 * <code>com.sun.cacao.jmxmp.connector.port</code> (or the system property
 * of that name); the trust managers are its
 * <code>com.sun.cacao.ssl.trust.manager.array</code>, else the JDK's.
 */
public class JmxClient {

    private static final String PORT_KEY = "com.sun.cacao.jmxmp.connector.port";

    /**
     * @return the value of <code>key</code> in <code>env</code> (which may
     * be null) as text, else the system property of that name, else null
     */
    public static String getStringParameter(Map env, String key) {
        Object value = (env == null) ? null : env.get(key);
        return (value != null) ? value.toString() : System.getProperty(key);
    }

    /**
     * @return the <code>com.sun.cacao.*</code> system properties, the
     * defaults of a connection environment
     */
    public static Map getDefaultConnectionEnv(JMXServiceURL url) {
        Map env = new HashMap();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("com.sun.cacao.")) {
                env.put(key, System.getProperty(key));
            }
        }
        return env;
    }

    /**
     * A connector logging in as <code>userName</code> asserted by the
     * container secret <code>userPass</code>.
     */
    public static JMXConnector getWellknownJmxClientConnection(
        String host, Map env, String userName, String userPass)
        throws IOException {
        return connector(host, env,
                         AssertMechanism.encodeAuthenticationId(userName),
                         AssertMechanism.encodePassword(userPass));
    }

    /**
     * A connector logging in with the credentials of the current Subject
     * (as built by a login mechanism).
     */
    public static JMXConnector getWellknownJmxClientConnection(
        String host, Map env, String userName) throws IOException {
        Subject subject =
            Subject.getSubject(java.security.AccessController.getContext());
        if (subject == null) {
            throw new IOException("No credentials for " + userName +
                                  " in the current security context");
        }
        Set id = subject.getPublicCredentials(Credential.class);
        Set pass = subject.getPrivateCredentials(Credential.class);
        if (id.size() != 1 || pass.size() != 1) {
            throw new IOException("No unique credentials for " + userName);
        }
        return connector(host, env,
                         ((Credential) id.iterator().next()).getValue(),
                         ((Credential) pass.iterator().next()).getValue());
    }

    /**
     * A connector logging in with the SASL identity and password as given.
     */
    public static JMXConnector getUnknownJmxClientConnection(
        String host, Map env, String userName, String userPass)
        throws IOException {
        return connector(host, env, userName, userPass);
    }

    /**
     * A connector logging in as the role (if given), else the user (if
     * given), else with public access.
     */
    public static JMXConnector getUnknownJmxClientConnection(
        String userName, String userPass, String roleName, String rolePass,
        String host, Map env) throws IOException {
        if (roleName != null) {
            return connector(host, env,
                RoleMechanism.encodeAuthenticationId(userName, roleName),
                RoleMechanism.encodePassword(userPass, rolePass));
        }
        if (userName != null) {
            return connector(host, env, SystemMechanism.MECHANISM_NAME +
                             CacaoCallbackHandler.SEPARATOR + userName,
                             userPass);
        }
        return connector(host, env, PublicMechanism.encodeAuthenticationId(),
                         PublicMechanism.encodePassword(null));
    }

    private static JMXConnector connector(String host, Map env,
                                          final String id, final String pass)
        throws IOException {
        Map connectEnv = (env == null) ? new HashMap() : new HashMap(env);
        String port = getStringParameter(connectEnv, PORT_KEY);
        if (port == null) {
            throw new IOException("No JMXMP port given (" + PORT_KEY + ")");
        }
        try {
            SSLContext ctx = ContainerUtils.getSSLContext(connectEnv);
            ctx.init(null, (TrustManager[]) connectEnv.get(
                "com.sun.cacao.ssl.trust.manager.array"), null);
            connectEnv.put("jmx.remote.tls.socket.factory",
                           ctx.getSocketFactory());
        } catch (Exception e) {
            throw new IOException("Cannot set up TLS", e);
        }
        connectEnv.put("jmx.remote.profiles", "TLS SASL/PLAIN");
        connectEnv.put("jmx.remote.sasl.callback.handler",
            new CallbackHandler() {
                public void handle(Callback[] callbacks)
                    throws UnsupportedCallbackException {
                    for (int i = 0; i < callbacks.length; i++) {
                        if (callbacks[i] instanceof NameCallback) {
                            ((NameCallback) callbacks[i]).setName(id);
                        } else if (callbacks[i] instanceof PasswordCallback) {
                            ((PasswordCallback) callbacks[i]).setPassword(
                                pass == null ? new char[0] :
                                pass.toCharArray());
                        } else {
                            throw new UnsupportedCallbackException(
                                callbacks[i]);
                        }
                    }
                }
            });
        JMXServiceURL url = new JMXServiceURL("jmxmp", host,
                                              Integer.parseInt(port.trim()));
        return new CacaoConnector(
            JMXConnectorFactory.newJMXConnector(url, connectEnv), connectEnv);
    }
}
