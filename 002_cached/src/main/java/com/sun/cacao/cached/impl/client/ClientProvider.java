/*
 * Builds JMX connectors for protocols prefixed "cached-". The prefix is removed to form the
 * underlying service URL, so cached-rmi becomes rmi with the same host, port and path, and the
 * result is wrapped in a CachedConnector. The caller's environment is copied into a nested map
 * under a connector key, and the server cache manager's object name is added under its own key.
 */
package com.sun.cacao.cached.impl.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

public class ClientProvider implements JMXConnectorProvider {

    private static final String PROTOCOL_PREFIX = "cached-";

    @Override
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map environment)
        throws IOException {
        // A protocol without the prefix is rejected here, before any URL is built.
        if (!serviceURL.getProtocol().startsWith(PROTOCOL_PREFIX)) {
            throw new MalformedURLException("protocol does not start with " + PROTOCOL_PREFIX);
        }
        JMXServiceURL subConnectorURL = new JMXServiceURL(
                serviceURL.getProtocol().substring(PROTOCOL_PREFIX.length()),
                serviceURL.getHost(),
                serviceURL.getPort(),
                serviceURL.getURLPath());

        // A missing environment becomes an empty map; a map the caller does pass is changed in
        // place by the puts below.
        if(environment == null) {
            environment = new HashMap();
        }

        // The copy is taken before the two extra keys are added, so the nested map holds only the
        // caller's own entries.
        Map specialEnv = new HashMap();
        Iterator i = environment.keySet().iterator();
        while(i.hasNext()) {
            Object key = i.next();
            specialEnv.put(key, environment.get(key));
        }
        environment.put("com.sun.cacao.cached.connector", specialEnv);
        try {
            environment.put("com.sun.cacao.cached.manager.objectname",
                new ObjectName("com.sun.cacao.cached:type=ServerCacheManagerMBean"));
        } catch (MalformedObjectNameException ex) {
        }

        return new CachedConnector(subConnectorURL, environment);
    }

}
