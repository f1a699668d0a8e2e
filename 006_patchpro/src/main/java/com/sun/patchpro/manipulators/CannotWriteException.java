package com.sun.patchpro.manipulators;

/**
 * A directory the manipulators need that cannot be written.
 */
public class CannotWriteException extends Exception {

    public CannotWriteException(String message) {
        super(message);
    }
}
