/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.config;

public interface WebModuleConfig {
    String getName();
    String getContextRoot();
    String getLocation();
    String getObjectType();
    void setObjectType(String type);
    String getDescription();
    void setDescription(String description);
    boolean getEnabled();
    void setEnabled(boolean enabled);
}
