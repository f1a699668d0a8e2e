package com.sun.patchpro.database;

import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;

import java.util.Collection;

/**
 * The patch database: every known revision of every patch with its metadata.
 */
public interface PatchDB {

    /**
     * The newest revision of the patch with the ID's base code; NoSuchPatchException when the
     * database has none.
     */
    PatchImpl getLatestPatch(PatchID id) throws NoSuchPatchException;

    /**
     * The revision with exactly this ID; NoSuchPatchException when the database has none.
     */
    PatchImpl getPatch(PatchID id) throws NoSuchPatchException;

    /**
     * The newest revision (a PatchImpl) of every patch in the database.
     */
    Collection getLatestPatches();
}
