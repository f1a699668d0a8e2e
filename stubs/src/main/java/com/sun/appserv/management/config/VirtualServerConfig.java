/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.config;

public interface VirtualServerConfig {
    void setDefaultWebModule(String name);
    String getHTTPListeners();
    void setHTTPListeners(String names);
    String getHosts();
    void setHosts(String hosts);
    String getDocRoot();
    void setDocRoot(String docRoot);
    String getLogFile();
    void setLogFile(String logFile);
    String getState();
    void setState(String state);
}
