package com.sun.patchpro.model;

/**
 * Recorded in a host's session data; see PatchProException for the arguments.
 */
public class PatchSignatureValidationException extends PatchProException {
    public PatchSignatureValidationException(String name, String messageKey, String remedyKey, int severity) {
        super(name, messageKey, remedyKey, severity);
    }
}
