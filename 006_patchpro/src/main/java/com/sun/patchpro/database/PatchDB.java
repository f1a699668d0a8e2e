package com.sun.patchpro.database;

import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;

/**
 * The patch database: every known revision of every patch with its metadata.
 */
public interface PatchDB {

    /**
     * The newest revision of the patch with the ID's base code; NoSuchPatchException when the
     * database has none.
     */
    PatchImpl getLatestPatch(PatchID id) throws NoSuchPatchException;
}
