/*
 * Stand-in for the application server admin API class of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.deploy;

import java.util.Map;

import javax.management.NotificationEmitter;

/**
 * Deploys and undeploys modules. A deployment started under an initDeploy token ends with a
 * DEPLOYMENT_COMPLETED_NOTIFICATION_TYPE notification whose user data maps
 * NOTIF_DEPLOYMENT_ID_KEY to the token and NOTIF_DEPLOYMENT_STATUS_KEY to the status map.
 */
public interface DeploymentMgr extends NotificationEmitter {
    String DEPLOYMENT_COMPLETED_NOTIFICATION_TYPE = "X-DeploymentMgr.DeploymentCompleted";
    String NOTIF_DEPLOYMENT_ID_KEY = "DeploymentID";
    String NOTIF_DEPLOYMENT_STATUS_KEY = "DeploymentStatus";

    Object initDeploy();
    /** source: DeploymentSourceImpl.asMap(); options: X-DeploymentMgr.Name, .ContextRoot, .Enable */
    void startDeploy(Object token, Map source, Map plan, Map options);
    /** @return the DeploymentStatus map */
    Map undeploy(String name, Map options);
}
