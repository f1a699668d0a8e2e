package com.sun.web.ui.common;

/**
 * Implemented by the console to serve the shared UI resources; CCSystem
 * loads the implementation by name and runs in console mode when it is found.
 */
public interface CCServerInterface {

    /**
     * Returns the context path under which the UI resources are served.
     */
    String getResourceContextPath();
}
