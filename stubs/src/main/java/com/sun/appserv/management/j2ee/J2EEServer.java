/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.j2ee;

import java.util.Map;

public interface J2EEServer {
    String getName();
    String getserverVersion();
    /** starts a deployed module; an unknown module is refused */
    void startApp(String name, Map options);
    void stopApp(String name, Map options);
}
