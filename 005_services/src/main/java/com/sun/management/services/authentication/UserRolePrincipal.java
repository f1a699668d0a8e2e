package com.sun.management.services.authentication;

import java.io.Serializable;
import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

/**
 * A console user together with the role the user acts in. Its name is the user name.
 */
public class UserRolePrincipal implements Principal, Serializable {

    private final String userName;
    private final String roleName;

    /**
     * The user in no role, as a security policy grant to this principal class names it.
     */
    public UserRolePrincipal(String userName) {
        this(userName, null);
    }

    /**
     * @param userName the user name.
     * @param roleName the role name, or null when the user acts in no role.
     */
    public UserRolePrincipal(String userName, String roleName) {
        this.userName = userName;
        this.roleName = roleName;
    }

    public String getName() {
        return userName;
    }

    public String getUserName() {
        return userName;
    }

    public String getRoleName() {
        return roleName;
    }

    /**
     * @return true when the subject holds a UserRolePrincipal of this user, in any role.
     */
    public boolean implies(Subject subject) {
        if (subject != null) {
            Iterator i = subject.getPrincipals(UserRolePrincipal.class).iterator();
            while (i.hasNext()) {
                UserRolePrincipal p = (UserRolePrincipal) i.next();
                if (p.getUserName().equals(userName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
