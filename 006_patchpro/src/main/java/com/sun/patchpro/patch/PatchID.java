package com.sun.patchpro.patch;

/**
 * Identifier of one patch revision: a six-digit base code, a dash and a two-digit revision, as in
 * 123456-01. A test patch has a "T" before the base code, as the command line accepts.
 */
public class PatchID {

    private final String basecode;
    private final String revision;

    /**
     * Surrounding blanks are dropped; anything else than the form above is refused.
     */
    public PatchID(String id) throws MalformedPatchException {
        String s = (id == null) ? "" : id.trim();
        if (!s.matches("T?\\d{6}-\\d{2}")) {
            throw new MalformedPatchException("Malformed patch ID \"" + id + "\": expected NNNNNN-NN.");
        }
        int dash = s.indexOf('-');
        basecode = s.substring(0, dash);
        revision = s.substring(dash + 1);
    }

    public String getPatchID() {
        return basecode + "-" + revision;
    }

    public String getBasecode() {
        return basecode;
    }
}
