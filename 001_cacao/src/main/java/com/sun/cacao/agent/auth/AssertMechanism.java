package com.sun.cacao.agent.auth;

import com.sun.cacao.container.impl.ContainerPrivate;

import javax.security.auth.Subject;

/**
 * Mechanism implementation assuming identity stub.
 * The mechanism name is <code>MECHANISM_NAME</code>
 *
 */
public class AssertMechanism implements Mechanism {

    /**
     * The assert password for signing in the user
     */
    private static String password = null;

    /**
     * Assert mechanism name
     */
    public static final String MECHANISM_NAME = "com.sun.cacao.assert";

    /**
     * Sets the assert password
     */
    public static void setPassword(String newpassword) {
	// The value is kept statically and handed out through getPassword, which goes through
	// checkMBeanPermission.
	password = newpassword;
    }

    public boolean isIdentityAsserted() {
	return true;
    }

    public String getName() {
	return MECHANISM_NAME;
    }

    /**
     * The pattern is:
     * <AssertName>\\\\001<userName>
     *
     * @see Mechanism#parse
     */
    public CallbackInfo parse(String authenticationID, String password,
String[] authPieces, String passwdPieces[]) throws SecurityException {
	// The identity must split into exactly the mechanism name and a user, and the password into
	// exactly one piece, the container secret. Empty pieces are dropped by the split, so an empty
	// password yields zero pieces and is refused.
	if (authPieces.length != 2 || passwdPieces.length != 1 ||
	    !passwdPieces[0].equals(AssertMechanism.password))
	    throw new SecurityException("invalid user credentials");

	try {
	    Subject subject =
		    createSubject(authPieces[1], true);

	    return new CallbackInfo(subject, true);
	} catch (IllegalArgumentException e) {
	    // The reason given by createSubject is replaced by a generic message that names only the
	    // user.
	    throw new SecurityException("Invalid username: " + authPieces[1]);
	}
    }

    /**
     * This method needs to be protected, otherwise anyone could assert
     * identity by calling this method.
     *
     * @param userName the username to assert
     * @param setPrincipal whether to set the UserPrincipal
     * @exception IllegalArgumentException
     * @exception SecurityException if calling code permission denied.
     */
    public static Subject createSubject(String userName, boolean setPrincipal)
			throws IllegalArgumentException, SecurityException {
	Subject subject = new Subject();
	UserPrincipal principal = new UserPrincipal(userName);

	/*
	 * throw IllegalArgumentException if invocation user is not root
	 * (daemon euid) or not target user
	 */
	if (!ContainerPrivate.isInUnitTest()) {
	    int puid = principal.getUid();
	    // A uid of -1 means the name did not resolve to a user.
	    if (puid == -1) {
		throw new IllegalArgumentException("unknown username");
	    }

	    int cuid = ContainerPrivate.getContainerProcessUid();
	    // A daemon running as uid 0 may assert any known user. Otherwise only its own uid may be
	    // asserted. Unit-test mode skips both checks.
	    if (cuid != 0) {
		if (puid != cuid) {
		    throw new IllegalArgumentException(
			"forbidden assertion for non-root daemon");
		}
	    }
	}

	if (setPrincipal) {
	    subject.getPrincipals().add(principal);
	}
	// The public credential has the form "com.sun.cacao.assert" + "\001" + user. A
	// SecurityException from getPassword aborts subject creation.
	subject.getPublicCredentials().add(
	    new Credential(encodeAuthenticationId(userName)));
	subject.getPrivateCredentials().add(
	    new Credential(encodePassword(getPassword())));
	return subject;
    }

    /**
     * create the assert authentication identity
     */
    public static String encodeAuthenticationId(String userName) {
	return MECHANISM_NAME + CacaoCallbackHandler.SEPARATOR + userName;
    }

    /*
     * Must obtain via a method so that appropriate permission can
     * be enforced.
     *
     * @exception SecurityException if calling code permission denied.
     */
    public static String getPassword() throws SecurityException {
	AccessControlDispatcher.checkMBeanPermission(
	    AssertMechanism.class.getClassLoader(),
	    AssertMechanism.class.getName(),
	    "obtainPassword", null, AccessControlActionEnum.INVOKE);
	return password;
    }

    /**
     * create the assert authentication secret
     */
    public static String encodePassword(String password) {
	return password;
    }
}
