package com.sun.cacao.impl;

import java.util.Properties;

/**
 * One MBean of a data-driven descriptor: its type, instance, class, description and parameters.
 */
public class DataDrivenInfo {

    private String type;

    private String instance;

    private String className;

    private String description;

    private Properties parameters;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the parameters, or null when the MBean has none
     */
    public Properties getParameters() {
        return parameters;
    }

    public void setParameters(Properties parameters) {
        this.parameters = parameters;
    }
}
