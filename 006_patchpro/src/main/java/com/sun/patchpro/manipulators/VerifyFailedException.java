package com.sun.patchpro.manipulators;

/**
 * A patch that could not be verified.
 */
public class VerifyFailedException extends Exception {

    public VerifyFailedException(String message) {
        super(message);
    }
}
