package com.sun.patchpro.util;

/**
 * An option that is not known, or that lacks its argument.
 */
public class GetOptException extends Exception {
    public GetOptException(String message) {
        super(message);
    }
}
