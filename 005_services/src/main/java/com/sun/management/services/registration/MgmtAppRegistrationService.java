package com.sun.management.services.registration;

import javax.security.auth.Subject;

/**
 * The registration service: the console applications, by plugin name.
 */
public interface MgmtAppRegistrationService {

    /**
     * @return the plugin names of the applications with a valid descriptor.
     */
    String[] getConsoleRegisteredApps();

    /**
     * @return the plugin names of all applications whose descriptor was read, valid or not.
     */
    String[] getAllRegisteredApps();

    /**
     * @return the registration of the application, or null for an unknown name.
     */
    RegistrationInfo getRegistrationInfo(String name);

    /**
     * @return whether the application has a valid descriptor.
     */
    boolean isAppRegistered(String name);

    /**
     * @return the directory of the application, or null for an unknown name.
     */
    String getRegisteredAppDir(String name);

    /**
     * @param name the context (directory) name of an application.
     * @return its plugin name, or null for an unknown context.
     */
    String getPluginName(String name);

    /**
     * @return the categories holding the registered applications the subject may access.
     */
    CategoryElement[] getCategoryTree(Subject subject);
}
