package com.sun.patchpro.security;

/**
 * No keystore is configured, or it does not exist.
 */
public class NoKeystorePresentException extends SignatureValidationException {

    public NoKeystorePresentException(String message) {
        super(message);
    }
}
