package com.sun.patchpro.manipulators;

/**
 * A patch image of a type the installer cannot unpack.
 */
public class InvalidTypeException extends Exception {

    public InvalidTypeException(String message) {
        super(message);
    }
}
