package com.sun.management.services.registration;

/**
 * What the registration service knows of one application: its descriptor, its directory and,
 * when the descriptor is valid, its entry of the category tree.
 */
public class RegistrationInfo {

    private final ManagementApp app;
    private final String appDir;
    private CategoryApp categoryApp = null;

    RegistrationInfo(ManagementApp app, String appDir) {
	this.app = app;
	this.appDir = appDir;
    }

    public ManagementApp getManagementApp() {
	return app;
    }

    /**
     * @return the directory of the application under the console appbase.
     */
    public String getAppDir() {
	return appDir;
    }

    /**
     * @return the category tree entry, or null when the descriptor is not valid.
     */
    CategoryApp getCategoryApp() {
	return categoryApp;
    }

    void setCategoryApp(CategoryApp categoryApp) {
	this.categoryApp = categoryApp;
    }
}
