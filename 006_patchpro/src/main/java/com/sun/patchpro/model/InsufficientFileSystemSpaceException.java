package com.sun.patchpro.model;

/**
 * Recorded in a host's session data; see PatchProException for the arguments.
 */
public class InsufficientFileSystemSpaceException extends PatchProException {
    public InsufficientFileSystemSpaceException(String name, String messageKey, String remedyKey, int severity) {
        super(name, messageKey, remedyKey, severity);
    }
}
