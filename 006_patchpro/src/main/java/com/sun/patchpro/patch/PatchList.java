package com.sun.patchpro.patch;

/**
 * An ordered list of patches, each with a selection status and an optional error. Every patch it
 * gives is an IPatch.
 */
public interface PatchList {

    int size();

    /**
     * Throws NoSuchPatchException for an index outside the list.
     */
    Patch getPatchAt(int index) throws NoSuchPatchException;

    IPatch getIPatchAt(int index) throws NoSuchPatchException;

    /**
     * The patch with the same ID string; NoSuchPatchException when there is none.
     */
    Patch getPatchByPatchID(PatchID id) throws NoSuchPatchException;

    boolean getSelectionStatus(int index);

    boolean hasErrorAt(int index);

    String getErrorAt(int index);

    boolean hasAnyErrors();
}
