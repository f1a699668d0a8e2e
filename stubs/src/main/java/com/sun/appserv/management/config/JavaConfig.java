/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.config;

public interface JavaConfig {
    String[] getJVMOptions();
    void setJVMOptions(String[] options);
    String getClasspathSuffix();
    void setClasspathSuffix(String suffix);
    String getNativeLibraryPathSuffix();
    void setNativeLibraryPathSuffix(String suffix);
}
