package com.sun.cacao.container.impl;

import java.util.Properties;

/**
 * This class implements the CacaoConfiguration interface and manages a group 
 * of properties (java.util.Properties).
 */
public class PropertyCacaoConfiguration implements CacaoConfiguration {

    /**
     * Properties loaded. 
     */
    private Properties properties;

    /**
     * Create a PropertyCacaoConfiguration and load the given properties.
     */
    public PropertyCacaoConfiguration(Properties properties) {
        // Fail at construction so later getters never meet a null Properties.
        if ( properties == null ) {
            throw new NullPointerException("properties == null");
        }
        this.properties = properties;
    }
    
    /**
     * Retrieve the properties of this configuration.
     * @return the properties.
     */
    public Properties getProperties() {
        // This returns the live object, so changes made through it bypass the synchronized setter.
        return this.properties;
    }

    /**
     * Retrieve the value of the property specified by the argument.
     * @param propertyName.
     * @return the value or null if not defined.
     */
    public synchronized String getProperty(String propertyName) {
        // The lock is on this object, so it only orders calls that go through these methods.
        return this.properties.getProperty(propertyName);
    }

    /**
     * Retrieve the value of the property specified by the argument.
     * If not defined, then given default value is returned.
     * @param propertyName.
     * @param defaultValue
     * @return the value or the default value if not defined.
     */
    public synchronized String getProperty(String propertyName,
        String defaultValue) {
        return this.properties.getProperty(propertyName, defaultValue);
    }

    /**
     * Reloading is not supported by this configuration.
     * @param configDir the location of the configuration on disk.
     */
    public void reLoadProperties(String configDir) {
        // Always throws; this configuration has no source on disk to reload from.
        throw new UnsupportedOperationException();
    }

    /**
     * Set (or change) a property.
     * @return the value of the old value replaced if any.
     */
    public synchronized Object setProperty(String propertyName,
        String propertyValue) {
        // Properties.setProperty returns the previous value, or null if the key was new.
        return this.properties.setProperty(propertyName, propertyValue);
    }
}
