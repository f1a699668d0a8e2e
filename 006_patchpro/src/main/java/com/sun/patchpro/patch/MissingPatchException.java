package com.sun.patchpro.patch;

import com.sun.patchpro.model.PatchProException;

/**
 * A patch another one points to (such as its obsoleting patch) is missing from the patch database.
 */
public class MissingPatchException extends PatchProException {

    public MissingPatchException(String message) {
        super(message);
    }
}
