package com.sun.patchpro.manipulators;

/**
 * A patch that could not be installed.
 */
public class InstallFailedException extends Exception {

    public InstallFailedException(String message) {
        super(message);
    }
}
