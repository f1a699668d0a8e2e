/*
 * Stand-in for the application server admin API class of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.deploy;

import java.util.HashMap;
import java.util.Map;

/** The file or directory to deploy. */
public class DeploymentSourceImpl {
    public static final String FILE_KEY = "File";
    public static final String IS_FILE_KEY = "IsFile";

    private final String file;
    private final boolean isFile;

    /** the three arrays and the map (descriptor names and extras) are not used here */
    public DeploymentSourceImpl(String file, boolean isFile, String[] entryNames,
            String[] descriptorNames, String[] descriptorTypes, Map other) {
        this.file = file;
        this.isFile = isFile;
    }

    public Map asMap() {
        Map m = new HashMap();
        m.put(FILE_KEY, file);
        m.put(IS_FILE_KEY, Boolean.valueOf(isFile));
        return m;
    }

    public String toString() {
        return file;
    }
}
