package com.sun.management.services.authorization;

import com.sun.management.services.authentication.UserRolePrincipal;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

/**
 * Gives the authorization services by type, and the principal of a console request.
 */
public final class AuthorizationServiceFactory {

    /**
     * The type of the service that asks the installed Java security policy (the file named by
     * <code>java.security.policy</code>), which grants permissions to principals:
     * <code>grant principal &lt;class&gt; "&lt;name&gt;" { permission ...; };</code>
     */
    public static final String POLICY_TYPE = "policy";

    @SuppressWarnings("removal")
    private static final AuthorizationService POLICY_SERVICE = new AuthorizationService() {
        public boolean checkPermission(Subject subject, Permission permission) {
            return Policy.getPolicy().implies(new ProtectionDomain(
                    new CodeSource(null, (Certificate[]) null), null, null,
                    (subject == null) ? new Principal[0]
                            : (Principal[]) subject.getPrincipals().toArray(new Principal[0])),
                    permission);
        }
    };

    private AuthorizationServiceFactory() {
    }

    /**
     * @param type the service type.
     * @return the service of that type, or null when there is none.
     */
    public static AuthorizationService getAuthorizationService(String type) {
        return POLICY_TYPE.equals(type) ? POLICY_SERVICE : null;
    }

    /**
     * @param request the console request.
     * @param role    the role the user acts in, or null to keep the role the
     *                request's user already carries.
     * @return the request's user and the role, or null when the request has no user.
     */
    public static Principal getPrincipal(HttpServletRequest request, String role) {
        Principal user = (request == null) ? null : request.getUserPrincipal();
        if ((role == null) && (user instanceof UserRolePrincipal)) {
            return user;
        }
        return (user == null) ? null : new UserRolePrincipal(user.getName(), role);
    }
}
