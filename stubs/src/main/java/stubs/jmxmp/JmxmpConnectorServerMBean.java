// Stand-in for the original maker's JMXMP connector server MBean; no published build of it is used.
package stubs.jmxmp;

import javax.management.remote.JMXConnectorServerMBean;
import javax.management.remote.MBeanServerForwarder;

/**
 * Management interface of {@link JmxmpConnectorServer}: a connector server
 * whose chain of forwarders can grow and shrink while it runs.
 */
public interface JmxmpConnectorServerMBean extends JMXConnectorServerMBean {

    /** Put a forwarder in front of the chain the connections call. */
    void addMBeanServerForwarder(MBeanServerForwarder forwarder);

    /** Take a forwarder out of that chain. */
    void removeMBeanServerForwarder(MBeanServerForwarder forwarder);
}
