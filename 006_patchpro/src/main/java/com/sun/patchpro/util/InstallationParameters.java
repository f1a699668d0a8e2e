package com.sun.patchpro.util;

/**
 * Where the tool is installed. The configuration directory is the system property
 * patchpro.config.dir, by default /etc/patchpro.
 */
public final class InstallationParameters {
    private static final InstallationParameters instance = new InstallationParameters();

    private InstallationParameters() {
    }

    public static InstallationParameters getInstance() {
        return instance;
    }

    public String getConfigDirectoryPath() {
        return System.getProperty("patchpro.config.dir", "/etc/patchpro");
    }
}
