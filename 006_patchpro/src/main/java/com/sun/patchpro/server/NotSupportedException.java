package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * A request the patch server does not support.
 */
public class NotSupportedException extends PatchProException {

    public NotSupportedException(String message) {
        super(message);
    }
}
