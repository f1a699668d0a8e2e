/*
 * Stand-in for the application server admin API class of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.deploy;

import java.util.HashMap;
import java.util.Map;

/** Result of a deployment stage, carried as a map in notifications and return values. */
public class DeploymentStatus {
    public static final int STATUS_CODE_FAILURE = 0;
    public static final int STATUS_CODE_WARNING = 1;
    public static final int STATUS_CODE_SUCCESS = 2;

    private static final String STATUS = "StageStatus";
    private static final String MESSAGE = "StageStatusMessage";
    private static final String THROWABLE = "StageThrowable";

    private final Map map;

    public DeploymentStatus(int status, String message, Throwable t) {
        map = new HashMap();
        map.put(STATUS, Integer.valueOf(status));
        map.put(MESSAGE, message);
        map.put(THROWABLE, t);
    }

    DeploymentStatus(Map map) {
        this.map = map;
    }

    public int getStageStatus() {
        return ((Integer) map.get(STATUS)).intValue();
    }

    public String getStageStatusMessage() {
        return (String) map.get(MESSAGE);
    }

    public Throwable getStageThrowable() {
        return (Throwable) map.get(THROWABLE);
    }

    public Map asMap() {
        return map;
    }
}
