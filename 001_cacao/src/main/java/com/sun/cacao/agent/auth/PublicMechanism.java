package com.sun.cacao.agent.auth;

/**
 * Mechanism implementation for public access.
 * The mechanism name is <code>com.sun.cacao.public</code>
 * The public mechanism does not require the client to send authorization info.
 */
public class PublicMechanism extends SystemMechanism {

    /**
     * Public mechanism name
     */
    public static final String MECHANISM_NAME = "com.sun.cacao.public";

    public String getName() {
	return MECHANISM_NAME;
    }

    /**
     * The public mechanism does not configure additional principals
     */
    protected void configurePrincipals (CallbackInfo callbackInfo, String authPieces[],
				      String[] passwdPieces) throws SecurityException {
    }

    /**
     * create the public mechanism authentication identity
     */
    public static String encodeAuthenticationId() {
	// The identity is the bare mechanism name, with no user part.
	return MECHANISM_NAME;
    }

    /**
     * create the public mechanism authentication secret
     */
    public static String encodePassword(String dummyPassword) {
	// The result is always empty, whatever argument is passed, so no secret is sent for public
	// access.
	return "";
    }
}
