/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.config;

public interface HTTPListenerConfig {
    String getName();
    String getAddress();
    void setAddress(String address);
    String getPort();
    void setPort(String port);
    String getAcceptorThreads();
    void setAcceptorThreads(String count);
    boolean getEnabled();
    void setEnabled(boolean enabled);
    boolean getSecurityEnabled();
    void setSecurityEnabled(boolean enabled);
    String getDefaultVirtualServer();
    void setDefaultVirtualServer(String name);
}
