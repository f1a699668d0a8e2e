package com.sun.management.services.authorization;

import java.security.Permission;

import javax.security.auth.Subject;

/**
 * Decides whether a subject holds a permission.
 */
public interface AuthorizationService {

    /**
     * @return true when the permission is granted to the subject.
     */
    boolean checkPermission(Subject subject, Permission permission);
}
