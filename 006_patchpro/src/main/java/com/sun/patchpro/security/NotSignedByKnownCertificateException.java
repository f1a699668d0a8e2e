package com.sun.patchpro.security;

/**
 * A jar file not signed by one of the known certificates.
 */
public class NotSignedByKnownCertificateException extends SignatureValidationException {

    public NotSignedByKnownCertificateException(String message) {
        super(message);
    }
}
