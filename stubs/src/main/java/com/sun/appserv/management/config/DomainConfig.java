/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.config;

import java.util.Map;

public interface DomainConfig {
    /** ConfigConfig by name */
    Map getConfigConfigMap();
    /** ServerConfig by name */
    Map getServerConfigMap();
    /** StandaloneServerConfig by name */
    Map getStandaloneServerConfigMap();
    /** WebModuleConfig by name */
    Map getWebModuleConfigMap();
}
