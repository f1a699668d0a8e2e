package com.sun.cacao.agent.auth;

/**
 * A login mechanism. The first part of a SASL authentication identity
 * names the mechanism (see {@link CacaoCallbackHandler#getMechanisms()}),
 * which turns the identity and password into a Subject.
 */
public interface Mechanism {

    /**
     * @return true if the identity is asserted by the daemon secret rather
     * than proven by the user's own password
     */
    boolean isIdentityAsserted();

    /**
     * @return the mechanism name, the first part of the identity
     */
    String getName();

    /**
     * Build the login result.
     *
     * @param authenticationID the whole identity
     * @param password the whole password
     * @param authPieces the identity split on {@link CacaoCallbackHandler#SEPARATOR}
     * @param passwdPieces the password split the same way
     * @return the Subject and how it was established
     * @exception SecurityException if the credentials are refused
     */
    CallbackInfo parse(String authenticationID, String password,
		       String[] authPieces, String[] passwdPieces)
	throws SecurityException;
}
