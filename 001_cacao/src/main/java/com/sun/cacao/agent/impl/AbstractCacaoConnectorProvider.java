package com.sun.cacao.agent.impl;

import com.sun.cacao.agent.JmxClient;
import com.sun.cacao.agent.trust.impl.AnyServerX509TrustManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXProviderException;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.TrustManager;

/**
 * Abstract implementation of the Cacao JMX connector provider. A JMX connector
 * provider is used by Java VMs, using the JavaJMX remote API to create JMX remote
 * connections.
 * A sub class must provide the <code>getWellknownJmxClientConnector</code>
 * and <code>getUnknownJmxClientConnector</code> methods that create the
 * actual JMX connectors.
 */
public abstract class AbstractCacaoConnectorProvider
    implements JMXConnectorProvider {
    //
    // Static data
    //

    /**
     * Cacao JMX agent connector's logger instance.
     */
    private static Logger logger =
        Logger.getLogger("com.sun.cacao.agent");

    // Various keys/property strings for the JMX URL and the environment map
    public static final String SASLID_KEY = "saslid";
    public static final String SASLPASS_KEY = "saslpass";
    public static final String WELLKNOWN_KEY = "wellknown";
    public static final String TRUSTSERVER_KEY = "trustserver";
    public static final String USERNAME_KEY = "username";
    public static final String USERPASS_KEY = "userpass";
    public static final String ROLENAME_KEY = "rolename";
    public static final String ROLEPASS_KEY = "rolepass";

    private void checkProtocolName(JMXServiceURL jmxServiceURL, String protocolName)
            throws MalformedURLException {
        if (!jmxServiceURL.getProtocol().equals(protocolName)) {
            throw new MalformedURLException("Protocol not " + protocolName + ": " +
                                            jmxServiceURL.getProtocol());
        }
    }

    /**
     * Create a new JMX client connector.
     */
    protected JMXConnector newJMXConnector(JMXServiceURL jmxServiceURL,
                                           String urlProtocolPart,
                                           String protocolName,
                                           Map map) throws IOException {
        checkProtocolName(jmxServiceURL, urlProtocolPart);
        try {
            // Create a String to String temporary map that links names to
            // defaults. This latter are specified here or by the environment:
            // environment takes precedence over defaults and values in
            // the JMX URL take precedence over environment

            // Default values
            Map keyMap = new HashMap();

            String[] keys = {
                SASLID_KEY,
                SASLPASS_KEY,
                WELLKNOWN_KEY,
                TRUSTSERVER_KEY,
                USERNAME_KEY,
                USERPASS_KEY,
                ROLENAME_KEY,
                ROLEPASS_KEY
            };
            for (int i = 0; i < keys.length; i++) {
                keyMap.put(keys[i], null);
            }
	    // Then (re)define from specific environment entries
	    // (prefixed by "com.sun.cacao.")
	    if (map != null) {
                Iterator ite = map.keySet().iterator();
                int baselen = "com.sun.cacao.".length();
                while (ite.hasNext()) {
                    String key = (String) ite.next();
		    if (key.equals(JMXConnector.CREDENTIALS)) {
			// special case for the user name/password
			Object creds = map.get(key);
			if (creds instanceof String[] &&
			    ((String[]) creds).length == 2) {
			    String[] vals = (String[])map.get(key);
			    keyMap.put(USERNAME_KEY, vals[0]);
			    keyMap.put(USERPASS_KEY, vals[1]);
			} else {
			    throw new SecurityException(
				"Invalid JMX credentials");
			}
		    } else {
			if (key.startsWith("com.sun.cacao.") &&
			    (key.length() > baselen)) {
			    String url_key = key.substring(baselen);
			    if (keyMap.containsKey(url_key)) {
				keyMap.put(url_key, map.get(key));
			    }
			}
		    }
                }
            }
            // Then finally parse the JMX URL parameters
            // (to override environment)
            // Extract JMX URL parameters and check if they are recognized
            // We simply scan the path and look for ";" and "=" characters,
            // keeping track of the position of the indices directly
            //
            String urlPath = jmxServiceURL.getURLPath();
            int firstIndex = urlPath.indexOf(";");
            if (firstIndex != -1) {
                int startIndex = firstIndex;
                int nextIndex = urlPath.indexOf(";", startIndex+1);
                if (nextIndex == -1) nextIndex = urlPath.length();
                while (true) {
                    // Process current parameter
                    //
                    String param =
                        urlPath.substring(startIndex+1, nextIndex);
                    int endOfKey = param.indexOf("=");
                    String key;
                    String value;
                    if (endOfKey != -1) {
                        key = URLDecoder.decode(param.substring(0,endOfKey),
                                                "UTF-8");
                        value = URLDecoder.decode(param.substring(endOfKey+1),
                                                  "UTF-8");
                    } else {
                        key = param;
                        value = "true";
                    }
                    if (keyMap.containsKey(key)) {
			keyMap.put(key, value);
                    }
                    // Are we done ?
                    //
                    if (nextIndex == urlPath.length()) break;
                    // Advance
                    //
                    startIndex = nextIndex;
                    nextIndex = urlPath.indexOf(";", nextIndex+1);
                    if (nextIndex == -1) nextIndex = urlPath.length();
                }
            }

            // now import default values in the connection environment
            addDefaultConnectionEnv(jmxServiceURL, keyMap);

            // Time to create the connector...
            boolean wellknown =
                (Boolean.valueOf((String) keyMap.get(WELLKNOWN_KEY))).
                booleanValue();

            if (map == null) {
                map = new HashMap();
            }

            fillConnectEnvMap(map, jmxServiceURL, keyMap);

            String saslid = (String) keyMap.get(SASLID_KEY);
            if (saslid != null) {
                // SASL authentication
                String saslpass = (String) keyMap.get(SASLPASS_KEY);
                if (wellknown) {
                    return getWellknownJmxClientConnector(jmxServiceURL.getHost(),
                                                          map,
                                                          saslid,
                                                          saslpass);

                } else {
                    return getUnknownJmxClientConnector(jmxServiceURL.getHost(),
                                                        map,
                                                        saslid,
                                                        saslpass);
                }
            } else {
                // JAAS authentication
                String userName = (String) keyMap.get(USERNAME_KEY);
                if (wellknown) {
                    return getWellknownJmxClientConnector(jmxServiceURL.getHost(),
                                                          map,
                                                          userName);

                } else {
                    return getUnknownJmxClientConnector(jmxServiceURL.getHost(),
                                                        map,
                                                        userName,
                                                        (String) keyMap.get(USERPASS_KEY),
                                                        (String) keyMap.get(ROLENAME_KEY),
                                                        (String) keyMap.get(ROLEPASS_KEY));
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, protocolName + " provider exception", e);
            // We wrap all exception in a JMXProviderException
            throw new JMXProviderException(e.getMessage(), e);
        }
    }

    private void addDefaultConnectionEnv(JMXServiceURL jmxServiceURL, Map keyMap) {
        Map defaultEnvMap = JmxClient.getDefaultConnectionEnv(jmxServiceURL);
        if (defaultEnvMap == null) return;
        int baselen = "com.sun.cacao.".length();
        Iterator it = defaultEnvMap.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (key.startsWith("com.sun.cacao.") && (key.length() > baselen)) {
                String simpleKey = key.substring(baselen);
                if (keyMap.get(simpleKey) == null) {
                    keyMap.put(simpleKey, defaultEnvMap.get(key));
                }
            }
        }
    }

    protected void fillConnectEnvMap(Map connectEnvMap,
                                     JMXServiceURL jmxServiceURL,
                                     Map keyMap) {
        boolean trustserver =
            (Boolean.valueOf((String) keyMap.get(TRUSTSERVER_KEY))).booleanValue();
        if (trustserver) {
            connectEnvMap.put("com.sun.cacao.ssl.trust.manager.array",
                              new TrustManager[] { new AnyServerX509TrustManager() });
        }
    }

    /**
     * Returns a <code>JmxClient.JmxClientConnector</code> connected to the
     * specified host and port.
     * Authentication is done using user credentials retrieved from
     * the current security context. SASL authentication will be used.
     *
     * @param host IP address of the host.
     * @param connectEnvMap Optional map to specify various connection parameters
     *
     * @return A new <code>JmxClient.JmxClientConnector instance.</code>
     *
     * @exception IOException thrown if an <code>IOException<code> occurred
     *            while creating the <code>JmxClient.JmxClientConnector</code> instance.
     */
    protected abstract JMXConnector getWellknownJmxClientConnector(String host,
                                                                   Map connectEnvMap,
                                                                   String userName,
                                                                   String userPass)
            throws IOException;

    /**
     * Returns a <code>JmxClient.JmxClientConnector</code> connected to the
     * specified host and port.
     * Authentication is done using user credentials retrieved from
     * the current security context. JAAS authentication will be used.
     *
     * @param host IP address of the host.
     * @param connectEnvMap Optional map to specify various connection parameters
     *
     * @return A new <code>JmxClient.JmxClientConnector instance.</code>
     *
     * @exception IOException thrown if an <code>IOException<code> occurred
     *            while creating the <code>JmxClient.JmxClientConnector</code> instance.
     */
    protected abstract JMXConnector getWellknownJmxClientConnector(String host,
                                                                   Map connectEnvMap,
                                                                   String userName)
            throws IOException;

    /**
     * Returns a <code>JmxClient.JmxClientConnector</code> connected to the
     * specified host and port.
     * Authentication is done using the specified user credentials.
     * SASL authentication will be used.
     *
     * @param host IP address of the host.
     * @param connectEnvMap Optional map to specify various connection parameters
     * @param userName User name to use for authentication. If this parameter
     * is set to <code>null</code> we use the user credential of the
     * current security context.
     * @param userPass In addition to the <code>userName</code> parameter
     * this parameter can be specified. In that cas the JMX user
     * password, stored in the <code>JmxUserDomain</code> and
     * <code>AbstractJmxMBeanServer</code>, can be checked
     * against the one provided in this parameter.
     *
     * @return A new <code>JmxClient.JmxClientConnector instance.</code>
     *
     * @exception IOException thrown if an <code>IOException<code> occurred
     *            while creating the <code>JmxClient.JmxClientConnector</code> instance.
     */
    protected abstract JMXConnector getUnknownJmxClientConnector(String host,
                                                                 Map connectEnvMap,
                                                                 String userName,
                                                                 String userPass)
            throws IOException;

    /**
     * Returns a <code>JmxClient.JmxClientConnector</code> connected to the
     * specified host and port.
     * Authentication is done using the specified user credentials.
     * JAAS authentication will be used.
     *
     * @param host IP address of the host.
     * @param connectEnvMap Optional map to specify various connection parameters
     * @param userName User name to use for authentication. If this parameter
     * is set to <code>null</code> we use the user credential of the
     * current security context.
     * @param userPass In addition to the <code>userName</code> parameter
     * this parameter can be specified. In that case the JMX user
     * password, stored in the <code>JmxUserDomain</code> and
     * <code>AbstractJmxMBeanServer</code>, can be checked
     * against the one provided in this parameter.  This parameter may
     * be null.
     * @param roleName Role requested during authentication. This parameter may
     * be null.
     * @param rolePass In addition to the <code>roleName</code> parameter
     * this parameter can be specified. In that case the JMX role
     * password, stored in the <code>JmxUserDomain</code> and
     * <code>AbstractJmxMBeanServer</code>, can be checked
     * against the one provided in this parameter. This parameter may
     * be null.
     *
     * @return A new <code>JmxClient.JmxClientConnector instance.</code>
     *
     * @exception IOException thrown if an <code>IOException<code> occurred
     *            while creating the <code>JmxClient.JmxClientConnector</code> instance.
     */
     protected abstract JMXConnector
         getUnknownJmxClientConnector(String host,
                                      Map connectEnvMap,
                                      String userName,
                                      String userPass,
                                      String roleName,
                                      String rolePass)
            throws IOException;
}
