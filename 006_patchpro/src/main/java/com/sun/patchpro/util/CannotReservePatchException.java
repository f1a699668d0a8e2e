package com.sun.patchpro.util;

/**
 * A patch could not be locked for download or install because another process holds it.
 */
public class CannotReservePatchException extends Exception {
    public CannotReservePatchException(String message) {
        super(message);
    }
}
