package com.sun.patchpro.database;

/**
 * Builds an in-memory PatchDB from the patch set the server offers.
 */
public class MemoryPatchDBBuilder {

    /**
     * Fetches and reads the named patch set.
     */
    public PatchDB buildDB(String patchSet) {
        throw new UnsupportedOperationException("issue 16: patch database " + patchSet);
    }
}
