package com.sun.cacao;

import java.io.IOException;
import java.net.URL;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import org.xml.sax.SAXException;

/**
 * Management interface to deploy and undeploy modules in a running container.
 */
public interface ModuleLifecycleManagerMBean {

    /**
     * Deploys the module whose deployment descriptor is at the URL.
     *
     * @return the object name of the module's ModuleManager
     */
    ObjectName deployModule(URL url) throws SAXException, IOException,
        InstanceAlreadyExistsException, RuntimeException;

    /**
     * Deploys the module a descriptor describes.
     *
     * @return the object name of the module's ModuleManager
     */
    ObjectName deployModule(DeploymentDescriptor descriptor)
        throws RuntimeException, InstanceAlreadyExistsException;

    /**
     * Undeploys a module, refused while other modules rely on it.
     *
     * @param instanceName the module name
     */
    void undeployModule(String instanceName) throws RuntimeException;
}
