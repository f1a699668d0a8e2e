package com.sun.management.services.registration;

/**
 * An application descriptor is not valid.
 */
public class RegistrationException extends Exception {

    public RegistrationException(String message) {
        super(message);
    }
}
