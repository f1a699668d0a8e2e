package com.sun.cacao.impl;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.ModuleLifecycleManagerMBean;
import com.sun.cacao.container.Container;
import com.sun.cacao.container.impl.ContainerPrivate;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import org.xml.sax.SAXException;

/**
 * The Lifecycle manager for Cacao modules. It contains methods to
 * deploy and undeploy a module.
 *
 */
public class ModuleLifecycleManager implements ModuleLifecycleManagerMBean {
    
    private static Logger logger;
    
    /**
     * Default constructor
     */
    public ModuleLifecycleManager() {
        logger = Logger.getLogger("com.sun.cacao");
    }
    
    /**
     * Deploys a module from an URL
     * @param url the URL of the module to deploy
     * @return the object name of its control module
     */
    public ObjectName deployModule(URL url) throws SAXException, IOException, InstanceAlreadyExistsException, RuntimeException{
        // Deployment from a URL goes through the public Container API. Its exceptions reach the
        // MBean caller unchanged.
        return Container.deployModule(url);
    }
    
    /**
     * Deploys a module from its deployment descriptor
     * @param descriptor the descriptor deployed from
     * @return the object name of its control module
     */
    public ObjectName deployModule(DeploymentDescriptor descriptor) throws RuntimeException, InstanceAlreadyExistsException{
        // Deployment from a descriptor goes through ContainerPrivate, with no wrapping of its
        // exceptions.
        return ContainerPrivate.deployModule(descriptor);
    }
    
    /**
     * Undeploys a module
     * @param instanceName the name of the module to undeploy
     */
    public void undeployModule(String instanceName) throws RuntimeException {
        // The module is identified by its instance name. Errors from the container propagate
        // unchanged.
        Container.undeployModule(instanceName);
    }
    
}
