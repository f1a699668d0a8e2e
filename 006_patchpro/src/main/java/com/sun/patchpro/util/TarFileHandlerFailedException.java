package com.sun.patchpro.util;

/**
 * Extracting a tar file failed.
 */
public class TarFileHandlerFailedException extends Exception {
    public TarFileHandlerFailedException(String message) {
        super(message);
    }
}
