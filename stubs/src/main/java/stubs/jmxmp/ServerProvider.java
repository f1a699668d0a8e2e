// Stand-in for the original maker's JMXMP connector (server side); no published build of it is used.
package stubs.jmxmp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerProvider;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.SSLSocketFactory;

/**
 * Server provider of the <code>jmxmp</code> protocol: builds a
 * {@link JmxmpConnectorServer}.
 */
public class ServerProvider implements JMXConnectorServerProvider {

    static final String PROTOCOL = "jmxmp";
    static final String PROFILES = "jmx.remote.profiles";
    static final String CALLBACK_HANDLER = "jmx.remote.sasl.callback.handler";
    static final String TLS_FACTORY = "jmx.remote.tls.socket.factory";

    public JMXConnectorServer newJMXConnectorServer(JMXServiceURL url,
        Map<String, ?> env, MBeanServer mbs) throws IOException {
        if (!PROTOCOL.equals(url.getProtocol())) {
            throw new MalformedURLException("Protocol not jmxmp: " + url.getProtocol());
        }
        return new JmxmpConnectorServer(url, env, mbs);
    }

    /**
     * @return the TLS socket factory of the environment (the JDK default
     * if it names none) when the profiles hold <code>TLS</code>, else null
     */
    static SSLSocketFactory tlsFactory(Map<String, ?> env) {
        if (!String.valueOf(env.get(PROFILES)).contains("TLS")) {
            return null;
        }
        Object factory = env.get(TLS_FACTORY);
        return factory != null ? (SSLSocketFactory) factory
            : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
