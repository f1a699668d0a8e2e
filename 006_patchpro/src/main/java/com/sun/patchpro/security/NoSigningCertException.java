package com.sun.patchpro.security;

/**
 * The signing certificate named by its alias cannot be used for validation.
 */
public class NoSigningCertException extends SignatureValidationException {

    private final String signingCertAlias;

    public NoSigningCertException(String message, String signingCertAlias) {
        super(message);
        this.signingCertAlias = signingCertAlias;
    }

    public String getSigningCertAlias() {
        return signingCertAlias;
    }
}
