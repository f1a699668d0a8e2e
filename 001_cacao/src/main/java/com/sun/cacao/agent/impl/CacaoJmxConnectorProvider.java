/*
 * Provides connectors for the "cacao-jmxmp" URL protocol. newJMXConnector hands the protocol and
 * the name "JMXMP" to the base class, which checks the URL, merges key values from the environment
 * and the URL, calls fillConnectEnvMap, and then calls one of the four factory methods here. Each
 * factory method forwards to a static JmxClient method. The fillConnectEnvMap override adds the
 * URL's port on top of the base class's trust-server entry.
 */
package com.sun.cacao.agent.impl;

import com.sun.cacao.agent.JmxClient;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

/**
 * The Cacao JMX connector provider. A JMX connector provider is used by Java VMs,
 * using the JavaJMX remote API to create JMX remote connections.
 *
 * @see javax.management.remote.JMXConnectorFactory
 * @see javax.management.remote.JMXConnectorProvider
 */
public class CacaoJmxConnectorProvider
    extends AbstractCacaoConnectorProvider {
    //
    // Static data
    //

    /**
     * Cacao JMX agent connector's logger instance.
     */
    private static Logger logger =
        Logger.getLogger("com.sun.cacao.agent");

    /**
     * The Cacao Jmx protocol.
     */
    public static final String PROTOCOL = "cacao-jmxmp";

    /**
     * The base class uses this only to label its log message when connector creation fails.
     */
    private static final String PROTOCOL_NAME = "JMXMP";

    /**
     * Constructor of the CacaoJmxConnectorProvider class.
     */
    public CacaoJmxConnectorProvider() {
        super();
    }

    /**
     * Create a new JMX client connector.
     */
    public JMXConnector newJMXConnector(JMXServiceURL jmxServiceURL,
                                        Map jmxAuthMap) throws IOException {
        return super.newJMXConnector(jmxServiceURL, PROTOCOL, PROTOCOL_NAME,
                                     jmxAuthMap);
    }

    protected void fillConnectEnvMap(Map connectEnvMap,
                                     JMXServiceURL jmxServiceURL,
                                     Map keyMap) {
        // The base call runs first, so the trust-manager array is added when trustserver is
        // "true", and the port entry is then added beside it.
        super.fillConnectEnvMap(connectEnvMap, jmxServiceURL, keyMap);
        int port = jmxServiceURL.getPort();
        // JMXServiceURL reports 0 when the URL names no port. The entry is then skipped, leaving
        // any port already in the map untouched; a URL with port 1234 stores Integer 1234.
        if (port != 0) {
            connectEnvMap.put("com.sun.cacao.jmxmp.connector.port",
                              new Integer(port));
        }
    }

    protected JMXConnector
        getWellknownJmxClientConnector(String host,
                                       Map connectEnvMap,
                                       String userName,
                                       String userPass)
            throws IOException {
        // Reached when saslid is set and wellknown is "true"; here userName and userPass carry the
        // saslid and saslpass values.
        return JmxClient.getWellknownJmxClientConnection(host,
                                                         connectEnvMap,
                                                         userName,
                                                         userPass);
    }

    protected JMXConnector
        getWellknownJmxClientConnector(String host,
                                       Map connectEnvMap,
                                       String userName)
            throws IOException {
        // Reached when no saslid is set and wellknown is "true"; only the user name is passed on.
        return JmxClient.getWellknownJmxClientConnection(host,
                                                         connectEnvMap,
                                                         userName);
    }

    protected JMXConnector
        getUnknownJmxClientConnector(String host,
                                     Map connectEnvMap,
                                     String userName,
                                     String userPass)
            throws IOException {
        // Reached on the SASL path when wellknown is not "true".
        return JmxClient.getUnknownJmxClientConnection(host,
                                                       connectEnvMap,
                                                       userName,
                                                       userPass);
    }

    protected JMXConnector
        getUnknownJmxClientConnector(String host,
                                     Map connectEnvMap,
                                     String userName,
                                     String userPass,
                                     String roleName,
                                     String rolePass)
            throws IOException {
        // The JmxClient method takes the credentials first and the host and map last, unlike the
        // order of this method's parameters.
        return JmxClient.getUnknownJmxClientConnection(userName,
                                                       userPass,
                                                       roleName,
                                                       rolePass,
                                                       host,
                                                       connectEnvMap);
    }
}
