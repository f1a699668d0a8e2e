package com.sun.patchpro.manipulators;

/**
 * A patch whose install cannot be deferred to the next reboot.
 */
public class CannotDeferException extends Exception {

    public CannotDeferException(String message) {
        super(message);
    }
}
