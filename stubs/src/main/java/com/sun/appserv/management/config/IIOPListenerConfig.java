/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.config;

public interface IIOPListenerConfig {
    void setAddress(String address);
}
