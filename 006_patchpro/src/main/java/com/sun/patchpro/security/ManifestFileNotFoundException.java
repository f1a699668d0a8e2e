package com.sun.patchpro.security;

/**
 * A jar file without a manifest.
 */
public class ManifestFileNotFoundException extends SignatureValidationException {

    public ManifestFileNotFoundException(String message) {
        super(message);
    }
}
