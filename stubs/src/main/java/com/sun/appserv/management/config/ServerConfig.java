/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.config;

public interface ServerConfig {
    String getName();
    /** true if the value holds a ${name} reference */
    boolean isTemplateString(String value);
    /** replaces each ${name} by the domain's value of name */
    String resolveTemplateString(String value);
}
