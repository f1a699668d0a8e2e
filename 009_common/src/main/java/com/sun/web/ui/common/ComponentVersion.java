/*
 * Holds package-private version constants; CCSystem.getVersion folds major, minor and micro into
 * major*100 + minor*10 + micro, which gives 310 here.
 */
package com.sun.web.ui.common;

/**
 * Defines the component version.
 */
final class ComponentVersion {
    
    static final int major = 3;
    static final int minor = 1;
    static final int micro = 0;
    static final String releaseType = "";

    /**
     * Joins only major and minor, so it gives "3.1" and leaves out micro and releaseType.
     */
    static final String fullVersion = major + "." + minor;
    
    static final String productName = "Oracle Java(TM) Web Console";
    static final String buildDate = "03/03/15";

    
    /** Not for instantiation. */
    private ComponentVersion() {

    }
}
