package com.sun.cacao.container;

import com.sun.cacao.ObjectNameFactoryInterface;
import com.sun.cacao.container.impl.ContainerPrivate;

import java.io.IOException;
import java.net.URL;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.xml.sax.SAXException;

/**
 * Public access to the running container, for modules and container code.
 */
public class Container {

    /**
     * Configuration key of the address the container's network services listen on.
     */
    public static final String NETWORK_BIND_ADDRESS_KEY = "network.bind.address";

    private Container() {
    }

    /**
     * @return the container's MBean server, or null when the container is not running
     */
    public static MBeanServer getMbs() {
        return ContainerPrivate.getMbs();
    }

    /**
     * @return the object name factory of the container domain
     */
    public static ObjectNameFactoryInterface getCacaoObjectNameFactory() {
        return ContainerPrivate.getCacaoObjectNameFactory();
    }

    /**
     * Deploys the module whose deployment descriptor is at the URL.
     *
     * @return the object name of the module's ModuleManager
     */
    public static ObjectName deployModule(URL url) throws SAXException, IOException,
        InstanceAlreadyExistsException {
        return ContainerPrivate.deployModule(url);
    }

    /**
     * Undeploys the named module.
     */
    public static void undeployModule(String instanceName) {
        ContainerPrivate.undeployModule(instanceName);
    }

    /**
     * @return the configured network bind address, or null when none is set (the loopback
     * address then)
     */
    public static String getNetworkBindAddress() {
        return ContainerPrivate.getProperty(NETWORK_BIND_ADDRESS_KEY);
    }
}
