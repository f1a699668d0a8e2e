package com.sun.patchpro.manipulators;

import java.io.IOException;

/**
 * A patch image that cannot be found.
 */
public class NoSuchImageException extends IOException {

    public NoSuchImageException(String message) {
        super(message);
    }
}
