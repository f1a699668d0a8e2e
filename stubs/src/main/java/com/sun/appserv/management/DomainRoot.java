/*
 * Stand-in for the application server admin API interface of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management;

import com.sun.appserv.management.config.DomainConfig;
import com.sun.appserv.management.deploy.DeploymentMgr;
import com.sun.appserv.management.j2ee.J2EEDomain;

public interface DomainRoot {
    DomainConfig getDomainConfig();
    DeploymentMgr getDeploymentMgr();
    J2EEDomain getJ2EEDomain();
}
