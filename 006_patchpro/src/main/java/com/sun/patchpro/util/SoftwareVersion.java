package com.sun.patchpro.util;

/**
 * The tool's version, as sent to the update server.
 */
public class SoftwareVersion {
    static final String VERSION = "2.1";

    /**
     * The HTTP user agent, for example "PatchPro/2.1 (Linux 6.1; amd64)".
     */
    public String getUserAgentVersion() {
        return "PatchPro/" + VERSION + " (" + System.getProperty("os.name") + " "
            + System.getProperty("os.version") + "; " + System.getProperty("os.arch") + ")";
    }
}
