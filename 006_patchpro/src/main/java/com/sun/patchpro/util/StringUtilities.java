package com.sun.patchpro.util;

/**
 * String helpers.
 */
public final class StringUtilities {
    private StringUtilities() {
    }

    /**
     * The part after the last '/': "ReadMe/README.123456-01" gives "README.123456-01" and
     * "xml/" gives "".
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
