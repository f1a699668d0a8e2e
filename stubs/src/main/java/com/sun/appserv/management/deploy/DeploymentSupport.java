/*
 * Stand-in for the application server admin API class of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.deploy;

import java.util.Map;

public final class DeploymentSupport {
    private DeploymentSupport() {
    }

    public static DeploymentStatus mapToDeploymentStatus(Map m) {
        return new DeploymentStatus(m);
    }
}
