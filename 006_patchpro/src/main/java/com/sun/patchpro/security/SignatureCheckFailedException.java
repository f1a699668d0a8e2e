package com.sun.patchpro.security;

/**
 * A jar file whose manifest or signature file does not match its contents.
 */
public class SignatureCheckFailedException extends SignatureValidationException {

    public SignatureCheckFailedException(String message) {
        super(message);
    }
}
