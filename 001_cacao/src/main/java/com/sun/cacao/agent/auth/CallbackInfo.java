package com.sun.cacao.agent.auth;

import javax.security.auth.Subject;

/**
 * The outcome of one SASL login, kept per thread by
 * {@link CacaoCallbackHandler}: the Subject built by the mechanism, or the
 * SecurityException that refused the login.
 */
public class CallbackInfo {

    private final Subject subject;
    private final boolean identityAsserted;
    private SecurityException securityException;
    private String authenticationId;

    public CallbackInfo(Subject subject, boolean identityAsserted) {
	this.subject = subject;
	this.identityAsserted = identityAsserted;
    }

    public Subject getSubject() {
	return subject;
    }

    public boolean isIdentityAsserted() {
	return identityAsserted;
    }

    /**
     * @return the refusal, or null if the login was accepted
     */
    public SecurityException getSecurityException() {
	return securityException;
    }

    public void setSecurityException(SecurityException securityException) {
	this.securityException = securityException;
    }

    public void setAuthenticationId(String authenticationId) {
	this.authenticationId = authenticationId;
    }
}
