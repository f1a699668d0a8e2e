package com.sun.patchpro.model;

/**
 * Gives the command line its PatchPro model.
 */
public class PatchProAccessor {

    public PatchPro getPatchPro() {
        return new PatchProModel();
    }
}
