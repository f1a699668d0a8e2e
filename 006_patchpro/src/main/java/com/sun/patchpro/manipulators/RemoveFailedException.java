package com.sun.patchpro.manipulators;

/**
 * A patch that could not be removed.
 */
public class RemoveFailedException extends Exception {

    public RemoveFailedException(String message) {
        super(message);
    }
}
