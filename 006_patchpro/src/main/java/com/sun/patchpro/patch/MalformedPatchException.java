package com.sun.patchpro.patch;

import com.sun.patchpro.model.PatchProException;

/**
 * A patch ID that does not have the form NNNNNN-NN.
 */
public class MalformedPatchException extends PatchProException {

    public MalformedPatchException(String message) {
        super(message);
    }
}
