package com.sun.cacao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of a module's deployment descriptor: its name and version, the module class, the
 * modules it depends on, its parameters and its class and library paths. Relative paths are
 * relative to the directory of the descriptor's canonical path.
 */
public class DeploymentDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String version;

    private String moduleClass;

    private boolean ignoredAtStartup = false;

    private List dependencies = new ArrayList();

    private Map parameters = new HashMap();

    private List classPath = new ArrayList();

    private List libraryPath = new ArrayList();

    private String canonicalPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the name of the Module subclass to create
     */
    public String getModuleClass() {
        return moduleClass;
    }

    public void setModuleClass(String moduleClass) {
        this.moduleClass = moduleClass;
    }

    /**
     * @return true if the container does not deploy the module when it starts
     */
    public boolean getIgnoredAtStartup() {
        return ignoredAtStartup;
    }

    public void setIgnoredAtStartup(boolean ignoredAtStartup) {
        this.ignoredAtStartup = ignoredAtStartup;
    }

    /**
     * @return the list of Dependency
     */
    public List getDependencies() {
        return dependencies;
    }

    /**
     * @return the parameters, name to value
     */
    public Map getParameters() {
        return parameters;
    }

    /**
     * @return the class path entries, as written in the descriptor
     */
    public List getClassPath() {
        return classPath;
    }

    /**
     * @return the native library directories, as written in the descriptor
     */
    public List getLibraryPath() {
        return libraryPath;
    }

    /**
     * @return the path of the descriptor file
     */
    public String getCanonicalPath() {
        return canonicalPath;
    }

    public void setCanonicalPath(String canonicalPath) {
        this.canonicalPath = canonicalPath;
    }

    /**
     * @return a descriptor with the same content and lists of its own
     */
    public DeploymentDescriptor getCopy() {
        DeploymentDescriptor copy = new DeploymentDescriptor();
        copy.name = name;
        copy.version = version;
        copy.moduleClass = moduleClass;
        copy.ignoredAtStartup = ignoredAtStartup;
        copy.dependencies = new ArrayList(dependencies);
        copy.parameters = new HashMap(parameters);
        copy.classPath = new ArrayList(classPath);
        copy.libraryPath = new ArrayList(libraryPath);
        copy.canonicalPath = canonicalPath;
        return copy;
    }

    public String toString() {
        return name + " " + version + " (" + moduleClass + ")";
    }
}
