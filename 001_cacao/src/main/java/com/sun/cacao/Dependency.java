package com.sun.cacao;

import java.io.Serializable;

/**
 * A module a deployment descriptor depends on.
 */
public class Dependency implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String moduleName;

    public Dependency(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * @return the name of the module depended on
     */
    public String getModuleName() {
        return moduleName;
    }

    public String toString() {
        return moduleName;
    }
}
