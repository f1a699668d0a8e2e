package com.sun.patchpro.model;

/**
 * A failure reported to listeners that does not stop the running operation.
 */
public class NonFatalException extends PatchProException {
    public NonFatalException(String message) {
        super(message);
    }
}
