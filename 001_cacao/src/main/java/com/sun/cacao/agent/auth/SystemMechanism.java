package com.sun.cacao.agent.auth;

import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.cacao.invocation.UserProcess;

import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * Mechanism for users of the system, proven by their own password.
 * The mechanism name is <code>MECHANISM_NAME</code>; the pattern is
 * <code>&lt;MechanismName&gt;\001&lt;userName&gt;</code>, or the bare user
 * name. Subclasses change the principals the Subject gets.
 */
public class SystemMechanism implements Mechanism {

    private static Logger logger =
	Logger.getLogger("com.sun.cacao.agent.auth");

    /**
     * User mechanism name
     */
    public static final String MECHANISM_NAME = "com.sun.cacao.user";

    public boolean isIdentityAsserted() {
	return false;
    }

    public String getName() {
	return MECHANISM_NAME;
    }

    /**
     * Build a Subject holding the encoded identity and the password as
     * credentials and the principals of {@link #configurePrincipals}.
     * A password, when given, is checked by running a command as the user
     * through the system's <code>suexec</code> helper (not in unit tests).
     *
     * @see Mechanism#parse
     */
    public CallbackInfo parse(String authenticationID, String password,
			      String[] authPieces, String[] passwdPieces)
	throws SecurityException {
	Subject subject = new Subject();
	subject.getPublicCredentials().add(new Credential(
	    String.join(CacaoCallbackHandler.SEPARATOR, authPieces)));
	subject.getPrivateCredentials().add(new Credential(password));
	CallbackInfo callbackInfo = new CallbackInfo(subject, false);
	configurePrincipals(callbackInfo, authPieces, passwdPieces);
	if (passwdPieces.length > 0 && !ContainerPrivate.isInUnitTest()) {
	    checkPassword(subject);
	}
	return callbackInfo;
    }

    /**
     * Add the user named by the identity as a UserPrincipal.
     */
    protected void configurePrincipals(CallbackInfo callbackInfo,
				       String authPieces[],
				       String[] passwdPieces)
	throws SecurityException {
	if (authPieces.length != 2 || passwdPieces.length != 1) {
	    throw new SecurityException("invalid user credentials");
	}
	callbackInfo.getSubject().getPrincipals().add(
	    new UserPrincipal(authPieces[1]));
    }

    private static void checkPassword(Subject subject) {
	try {
	    Integer status = (Integer) Subject.doAs(subject,
		(PrivilegedExceptionAction) () ->
		    new UserProcess(new String[] {"/bin/true"}, null).waitFor());
	    if (status.intValue() == 0) {
		return;
	    }
	} catch (Exception e) {
	    logger.log(Level.FINE, "password check failed", e);
	}
	throw new SecurityException("invalid user credentials");
    }
}
