package com.sun.patchpro.patch;

/**
 * One patch revision with its metadata. lock() reserves it for a download or an install;
 * unlock() releases it.
 */
public interface Patch {

    PatchID getPatchID();

    /**
     * The ID string, NNNNNN-NN, under which the patch is recorded.
     */
    String getPatchIDKey();

    PatchInfo getPatchInfo();

    PatchContents getPatchContents();

    /**
     * Returns false when the patch is already reserved.
     */
    boolean lock();

    void unlock();
}
