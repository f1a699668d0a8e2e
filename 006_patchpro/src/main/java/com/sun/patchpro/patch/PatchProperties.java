/*
 * Parses a blank-separated list of patch type names into a set of lower-cased names once, at
 * construction, and each isX method tests for one fixed lowercase name. "SingleUser RebootAfter"
 * makes isSingleuser and isRebootafter true; repeated names count once.
 */
package com.sun.patchpro.patch;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The type flags of a patch, read from a blank-separated list of their names (case ignored), as
 * in "singleuser rebootafter". An empty string sets no flag; unknown names are ignored.
 */
public class PatchProperties {

    /**
     * Lower-cased names; never changed after the constructor.
     */
    private final Set flags = new HashSet();

    public PatchProperties(String names) {
        // Treats null like an empty string, giving an empty flag set instead of a
        // NullPointerException.
        StringTokenizer st = new StringTokenizer(names == null ? "" : names);
        while (st.hasMoreTokens()) {
            flags.add(st.nextToken().toLowerCase());
        }
    }

    /**
     * The argument must be lowercase, since only lower-cased names are stored.
     */
    private boolean has(String name) {
        return flags.contains(name);
    }

    public boolean isDiscontinued() {
        return has("discontinued");
    }

    public boolean isClientroot() {
        return has("clientroot");
    }

    public boolean isClientusr() {
        return has("clientusr");
    }

    public boolean isInteractive() {
        return has("interactive");
    }

    public boolean isNonstandard() {
        return has("nonstandard");
    }

    public boolean isSingleuser() {
        return has("singleuser");
    }

    public boolean isObsolete() {
        return has("obsolete");
    }

    public boolean isNoncontract() {
        return has("noncontract");
    }

    public boolean isPointpatch() {
        return has("pointpatch");
    }

    public boolean isRebootimmediate() {
        return has("rebootimmediate");
    }

    public boolean isRebootafter() {
        return has("rebootafter");
    }

    public boolean isReconfigimmediate() {
        return has("reconfigimmediate");
    }

    public boolean isReconfigafter() {
        return has("reconfigafter");
    }
}
