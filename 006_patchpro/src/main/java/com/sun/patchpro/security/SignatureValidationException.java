package com.sun.patchpro.security;

/**
 * A signature that cannot be validated, or validation that cannot be set up.
 */
public class SignatureValidationException extends Exception {

    public SignatureValidationException(String message) {
        super(message);
    }
}
