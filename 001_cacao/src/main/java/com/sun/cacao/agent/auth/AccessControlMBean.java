package com.sun.cacao.agent.auth;

/**
 * Management interface of the container's access control, registered by
 * the container under the container domain.
 */
public interface AccessControlMBean {
}
