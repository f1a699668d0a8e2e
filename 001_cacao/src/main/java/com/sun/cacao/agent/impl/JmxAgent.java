package com.sun.cacao.agent.impl;

import com.sun.cacao.agent.DispatchInterceptor;
import com.sun.cacao.agent.auth.AssertMechanism;
import com.sun.cacao.agent.auth.CacaoCallbackHandler;
import com.sun.cacao.agent.auth.CallbackInfo;
import com.sun.cacao.agent.auth.ConnectionIdentifier;
import com.sun.cacao.agent.auth.Mechanism;
import com.sun.cacao.agent.auth.PublicMechanism;
import com.sun.cacao.agent.auth.RoleMechanism;
import com.sun.cacao.agent.auth.SystemMechanism;
import com.sun.cacao.common.utils.impl.ContainerUtils;
import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.jdmk.JdmkMBeanServer;
import com.sun.jdmk.security.sasl.PlainServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXConnectorServerMBean;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.security.sasl.SaslException;

/**
 * The container's JMX agent: its MBean server and its JMXMP connector
 * (TLS, then a SASL PLAIN login decided by {@link CacaoCallbackHandler}),
 * registered as <code>com.sun.cacao:type=...JMXConnectorServerMBean,
 * instance="jmxmp"</code>.
 * The key store and trust store are
 * <code>&lt;com.sun.cacao.etc.dir&gt;/security/keystore</code> and
 * <code>.../truststore</code>, protected by the container secret.
 */
public class JmxAgent {

    private static Logger logger = Logger.getLogger("com.sun.cacao.agent");

    private static MBeanServer mbs;

    private static JMXConnectorServer jmxmpConnector;

    private static final AtomicLong logins = new AtomicLong();

    /**
     * Create the MBean server through the builder named by
     * <code>javax.management.builder.initial</code> and put the dispatch
     * interceptor in front of it.
     */
    public static MBeanServer createMBeanServer() {
        mbs = MBeanServerFactory.createMBeanServer();
        if (mbs instanceof JdmkMBeanServer) {
            DispatchInterceptor.install((JdmkMBeanServer) mbs);
        } else {
            logger.warning("MBean server without interceptors: " +
                           "no access control");
        }
        return mbs;
    }

    /**
     * Release the MBean server made by {@link #createMBeanServer()}.
     */
    public static void cleanMBeanServer() {
        if (mbs != null) {
            MBeanServerFactory.releaseMBeanServer(mbs);
            mbs = null;
        }
    }

    /**
     * Register the login mechanisms, create the JMXMP connector on the
     * network bind address (loopback if unset) and the configured port and
     * register it in the MBean server. A failure is logged
     * and leaves no connector, which
     * {@link #startAdaptorsAndConnectors()} then reports.
     */
    public static void registerAdaptorsAndConnectors() {
        Mechanism[] mechanisms = {new AssertMechanism(),
            new PublicMechanism(), new RoleMechanism(), new SystemMechanism()};
        for (int i = 0; i < mechanisms.length; i++) {
            CacaoCallbackHandler.getMechanisms().put(
                mechanisms[i].getName(), mechanisms[i]);
        }
        try {
            JMXServiceURL url = new JMXServiceURL("jmxmp", InetAddress
                .getByName(Container.getNetworkBindAddress()).getHostAddress(),
                Integer.parseInt(ContainerPrivate.getProperty(
                    ContainerPrivate.JMXMP_CONNECTOR_PORT).trim()));
            SSLContext ctx = ContainerUtils.getSSLContext(null);
            ctx.init(getKeyManagerFactory().getKeyManagers(),
                     getTrustManagers(), null);
            Map env = new HashMap();
            env.put("jmx.remote.profiles", "TLS SASL/PLAIN");
            env.put("jmx.remote.tls.socket.factory", ctx.getSocketFactory());
            env.put(JMXConnectorServer.AUTHENTICATOR,
                    (JMXAuthenticator) JmxAgent::login);
            jmxmpConnector =
                JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
            mbs.registerMBean(jmxmpConnector, connectorName());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot create the JMXMP connector", e);
            jmxmpConnector = null;
        }
    }

    /**
     * @return true if the JMXMP connector exists and has started
     */
    public static boolean startAdaptorsAndConnectors() {
        if (jmxmpConnector == null) {
            return false;
        }
        try {
            jmxmpConnector.start();
            logger.log(Level.INFO, "JMXMP connector started at {0}",
                       jmxmpConnector.getAddress());
            return true;
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot start the JMXMP connector", e);
            return false;
        }
    }

    public static void stopAdaptorsAndConnectors() {
        if (jmxmpConnector != null) {
            try {
                jmxmpConnector.stop();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Cannot stop the JMXMP connector",
                           e);
            }
            try {
                mbs.unregisterMBean(connectorName());
            } catch (Exception e) {
                logger.log(Level.FINE, "JMXMP connector not registered", e);
            }
            jmxmpConnector = null;
        }
    }

    private static ObjectName connectorName() {
        return Container.getCacaoObjectNameFactory().getObjectName(
            JMXConnectorServerMBean.class, "jmxmp");
    }

    /**
     * The SASL PLAIN login of a JMXMP client, whose credentials are its
     * authentication identity and password. The handler always lets SASL
     * succeed, so the refusal, or else the Subject, is read from the
     * {@link CallbackInfo} it leaves. The Subject gets a
     * {@link ConnectionIdentifier} naming the client host and the login.
     */
    private static Subject login(Object credentials) {
        if (!(credentials instanceof String[]) ||
            ((String[]) credentials).length != 2) {
            throw new SecurityException("Invalid JMX credentials");
        }
        String[] c = (String[]) credentials;
        String connection;
        try {
            new PlainServer(new CacaoCallbackHandler()).evaluateResponse(
                ("\0" + c[0] + "\0" + c[1]).getBytes(StandardCharsets.UTF_8));
            connection = "jmxmp://" + clientHost() + " "
                + logins.incrementAndGet();
        } catch (SaslException e) {
            throw new SecurityException(e.getMessage());
        }
        CallbackInfo info = CacaoCallbackHandler.getThreadLocalCallbackInfo();
        if (info.getSecurityException() != null) {
            throw info.getSecurityException();
        }
        info.getSubject().getPublicCredentials().add(new ConnectionIdentifier(connection));
        return info.getSubject();
    }

    private static String clientHost() {
        try {
            return RemoteServer.getClientHost();
        } catch (ServerNotActiveException e) {
            return "unknown";
        }
    }

    /**
     * @return a KeyManagerFactory over the container key store
     */
    public static KeyManagerFactory getKeyManagerFactory() throws Exception {
        char[] secret = AssertMechanism.getPassword().toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadStore("keystore", secret), secret);
        return kmf;
    }

    /**
     * @return the trust managers of the container trust store
     */
    public static TrustManager[] getTrustManagers() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadStore("truststore",
                           AssertMechanism.getPassword().toCharArray()));
        return tmf.getTrustManagers();
    }

    private static KeyStore loadStore(String name, char[] secret)
        throws Exception {
        File file = new File(ContainerPrivate.getProperty(
            ContainerPrivate.CACAO_ETC_DIR_KEY), "security" +
            File.separator + name);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, secret);
        }
        return store;
    }
}
