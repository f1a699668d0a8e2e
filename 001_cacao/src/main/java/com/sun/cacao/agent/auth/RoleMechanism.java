package com.sun.cacao.agent.auth;

import javax.security.auth.Subject;

/**
 * Mechanism implementation able to perform role transition.
 * This Mechanism requires authentication from the originating
 * user, on behalf of which the operation is being performed.
 * A RolePrincipal is created to perform something like:
 *
 *	 <username/rolename> assume <rolename>
 *	 root/smtp
 *
 * The mechanism name is <code>MECHANISM_NAME</code>
 */
public class RoleMechanism extends SystemMechanism {

    /**
     * Role mechanism name
     */
    public static final String MECHANISM_NAME = "com.sun.cacao.role";

    public String getName() {
        return MECHANISM_NAME;
    }

    /**
     * The pattern is:
     * <MechanismName>\\\\001<userName>\\\\001<roleName>
     *
     * @see Mechanism#parse
     */
    protected void configurePrincipals (CallbackInfo callbackInfo, String authPieces[],
				      String passwdPieces[]) throws SecurityException {

	Subject subject = callbackInfo.getSubject();

        // Expected pieces are name, user and role for the identity, and user and role secrets for
        // the password. The role is the principal's name, and the user is kept alongside it.
        if (authPieces.length != 3 || passwdPieces.length != 2)
            throw new SecurityException("invalid user credentials");
        else subject.getPrincipals().add(
			new RolePrincipal(authPieces[2], authPieces[1]));
    }

    /**
     * Create the authentication identity
     */
    public static String encodeAuthenticationId(String userName, String roleName) {
        // For example, user root and role smtp give "com.sun.cacao.role\001root\001smtp".
        return MECHANISM_NAME + CacaoCallbackHandler.SEPARATOR + userName +
			CacaoCallbackHandler.SEPARATOR + roleName;
    }

    /**
     * Create the authentication password
     */
    public static String encodePassword(String userPass, String rolePass) {
	// A \001 inside either secret would split it into extra pieces, which configurePrincipals then
	// rejects.
	return userPass + CacaoCallbackHandler.SEPARATOR + rolePass;
    }
}
