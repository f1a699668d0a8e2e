package com.sun.cacao.container.impl;

import com.sun.cacao.DeploymentDescriptor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What the container knows of a deployed module: its descriptor and the names of the modules
 * that rely on it.
 */
public class ModuleInformation {

    private final DeploymentDescriptor descriptor;

    private final Set relyingModules = Collections.synchronizedSet(new HashSet());

    public ModuleInformation(DeploymentDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public DeploymentDescriptor getDeploymentDescriptor() {
        return descriptor;
    }

    /**
     * @return the live set of the names of the modules relying on this one
     */
    public Set getRelyingModule() {
        return relyingModules;
    }

    /**
     * Records that the named module relies on this one.
     */
    public void addReference(String moduleName) {
        relyingModules.add(moduleName);
    }

    /**
     * Records that the named module no longer relies on this one.
     */
    public void removeReference(String moduleName) {
        relyingModules.remove(moduleName);
    }
}
