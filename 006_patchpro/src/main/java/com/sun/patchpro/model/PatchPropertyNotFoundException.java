package com.sun.patchpro.model;

/**
 * Thrown for a setting name that PatchProProperties does not know.
 */
public class PatchPropertyNotFoundException extends PatchProException {
    public PatchPropertyNotFoundException(String message) {
        super(message);
    }
}
