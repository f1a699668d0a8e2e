package com.sun.cacao.container.impl;

import java.util.Properties;

/**
 * A set of container configuration properties.
 */
public interface CacaoConfiguration {

    /**
     * @return the properties of this configuration
     */
    Properties getProperties();

    /**
     * @return the value of the property, or null if it is not defined
     */
    String getProperty(String propertyName);

    /**
     * @return the value of the property, or defaultValue if it is not defined
     */
    String getProperty(String propertyName, String defaultValue);

    /**
     * Sets a property.
     *
     * @return the value replaced, or null
     */
    Object setProperty(String propertyName, String propertyValue);

    /**
     * Loads the properties again from the given configuration directory.
     */
    void reLoadProperties(String configDir);
}
