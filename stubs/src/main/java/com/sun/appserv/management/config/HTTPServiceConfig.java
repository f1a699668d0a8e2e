/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.config;

import java.util.Map;

public interface HTTPServiceConfig {
    Map getHTTPListenerConfigMap();
    Map getVirtualServerConfigMap();
    /** options: Enabled, SecurityEnabled, AcceptorThreads */
    HTTPListenerConfig createHTTPListenerConfig(String name, String address, int port,
            String defaultVirtualServer, String serverName, Map options);
    /** options: HTTPListeners, State, property.docroot, property.accesslog */
    VirtualServerConfig createVirtualServerConfig(String name, String hosts, Map options);
}
