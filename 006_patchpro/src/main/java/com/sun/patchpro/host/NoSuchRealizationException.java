package com.sun.patchpro.host;

import com.sun.patchpro.model.PatchProException;

/**
 * A realization string that is not well formed.
 */
public class NoSuchRealizationException extends PatchProException {

    public NoSuchRealizationException(String message) {
        super(message);
    }
}
