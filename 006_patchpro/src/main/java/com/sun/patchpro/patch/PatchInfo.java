package com.sun.patchpro.patch;

import java.util.Enumeration;

/**
 * Metadata of a patch revision as the patch database gives it. No getter gives null: a field the
 * database leaves out is an empty string. Patch lists (obsoletes, requires, ...) are IDs separated
 * by blanks; requires may also hold an interpreter expression in parentheses.
 */
public interface PatchInfo {

    String getSynopsis();

    String getObsoletes();

    String getRequires();

    String getIncompat();

    String getObsolesces();

    String getPrefers();

    String getReleaseDate();

    String getSize();

    String getEntitlementList();

    PatchProperties getProperties();

    /**
     * The Realization objects the patch applies to.
     */
    Enumeration getRealizations();

    /**
     * Throws NoSuchPatchException when no patch is recorded as obsoleting this one.
     */
    PatchID getObsolescedBy() throws NoSuchPatchException;
}
