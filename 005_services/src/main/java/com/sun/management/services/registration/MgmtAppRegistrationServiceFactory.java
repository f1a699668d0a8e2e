package com.sun.management.services.registration;

/**
 * MgmtAppRegistrationServiceFactory is a factory class for getting the
 * registration service. Calling a method of MgmtAppRegistrationServiceFactory is the
 * same as calling the corresponding method of the
 * MgmtAppRegistrationService.
 */
public final class MgmtAppRegistrationServiceFactory {
    /**
     * The single shared instance, created lazily on first use. Read and write it only inside the
     * synchronized getRegistrationService.
     */
    private static MgmtAppRegistrationService service = null;

    /**
     * Get the registration service.
     *
     * @return the registration service
     */
    static public synchronized MgmtAppRegistrationService getRegistrationService() {
	// The method is synchronized on the class, so concurrent first callers still create only one
	// MgmtAppRegistrationServiceImpl.
	if (service == null) {
	    service = new MgmtAppRegistrationServiceImpl();
	}
	return service;
    }

    /**
     * Get the list of registered console applications.
     *
     * @return a list of the names of console registered applications
     */
    public static String[] getConsoleRegisteredApps() {
	// Every static method here delegates to the shared service, so whichever method is called
	// first creates it.
	return getRegistrationService().getConsoleRegisteredApps();
    }

    /*
     * Method: getAllRegisteredApps
     * Desc: Returns all registered app names.
     */
    public static String[] getAllRegisteredApps() {
	return getRegistrationService().getAllRegisteredApps();
    }

    /**
     * Get the registration information of a registered application.
     *
     * @param name the name of the registered application
     *
     * @return a RegistrationInfo object for the registered application
     */
    public static RegistrationInfo getRegistrationInfo(String name) {
	return getRegistrationService().getRegistrationInfo(name);
    }

    /**
     * @return whether the application is registered
     */
    public static boolean isAppRegistered(String name) { 
	return getRegistrationService().isAppRegistered(name);
    }

    /**
     * @return the directory of a registered application
     */
    public static String getRegisteredAppDir(String name)
	throws IllegalArgumentException {
	// There is no catch here, so any IllegalArgumentException from the service reaches the caller
	// unchanged.
	return getRegistrationService().getRegisteredAppDir(name);
    }

    /**
     * @return the plugin name of the application
     */
    public static String getPluginName(String name)
	throws IllegalArgumentException {
	// As with getRegisteredAppDir, exceptions from the service pass straight through to the
	// caller.
	return getRegistrationService().getPluginName(name);
    }
}
