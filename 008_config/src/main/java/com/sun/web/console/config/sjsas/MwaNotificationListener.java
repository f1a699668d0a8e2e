package com.sun.web.console.config.sjsas;

import com.sun.appserv.management.deploy.DeploymentMgr;
import com.sun.appserv.management.deploy.DeploymentStatus;
import com.sun.appserv.management.deploy.DeploymentSupport;

import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Waits for the completion notification of one deployment, identified by the token
 * DeploymentMgr.initDeploy returned. Notifications of other deployments are ignored.
 */
public class MwaNotificationListener implements NotificationListener {

    private final Object token;
    private volatile boolean completed = false;
    private volatile DeploymentStatus status = null;

    public MwaNotificationListener(Object token) {
        this.token = token;
    }

    public void handleNotification(Notification n, Object handback) {
        if (!DeploymentMgr.DEPLOYMENT_COMPLETED_NOTIFICATION_TYPE.equals(n.getType())
                || !(n.getUserData() instanceof Map)) {
            return;
        }
        Map data = (Map) n.getUserData();
        if (token.equals(data.get(DeploymentMgr.NOTIF_DEPLOYMENT_ID_KEY))) {
            // the status is set before the flag, so a caller seeing completed reads it
            status = DeploymentSupport.mapToDeploymentStatus(
                (Map) data.get(DeploymentMgr.NOTIF_DEPLOYMENT_STATUS_KEY));
            completed = true;
        }
    }

    /**
     * Returns true once the deployment has finished, whether or not it succeeded.
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Returns the final status, or null while the deployment runs.
     */
    public DeploymentStatus getDeploymentStatus() {
        return status;
    }
}
