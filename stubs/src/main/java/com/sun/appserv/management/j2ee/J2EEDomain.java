/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.j2ee;

import java.util.Map;

public interface J2EEDomain {
    /** J2EEServer by name */
    Map getServerMap();
}
