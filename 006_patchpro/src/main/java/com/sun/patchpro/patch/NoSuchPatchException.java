package com.sun.patchpro.patch;

import com.sun.patchpro.model.PatchProException;

/**
 * A patch asked for is not there: not in a list, not in the database, or no successor is recorded.
 */
public class NoSuchPatchException extends PatchProException {

    public NoSuchPatchException(String message) {
        super(message);
    }
}
