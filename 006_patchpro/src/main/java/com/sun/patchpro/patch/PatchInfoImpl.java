/*
 * Stores a patch's metadata in plain fields, which setField fills under the names the patch
 * database uses and the PatchInfo getters return. Strings start empty and the flag set starts
 * empty, so the getters give null only if setField was handed a null value. obsolescedBy alone
 * starts null, and its getter throws NoSuchPatchException instead of returning null.
 */
package com.sun.patchpro.patch;

import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * PatchInfo held in fields. A new one has empty strings, no flags, no realizations and no
 * obsoleting patch.
 */
public class PatchInfoImpl implements PatchInfo {

    private String synopsis = "";
    private String obsoletes = "";
    private String requires = "";
    private String incompat = "";
    private String obsolesces = "";
    private String prefers = "";
    private String releaseDate = "";
    private String size = "";
    private String entitlementList = "";
    /**
     * An empty flag set, so every isX check is false until properties are set.
     */
    private PatchProperties properties = new PatchProperties("");
    /**
     * Realizations only accumulate; nothing here removes them.
     */
    private Vector realizations = new Vector();
    /**
     * Stays null until setField("obsolescedBy", ...) parses a valid ID.
     */
    private PatchID obsolescedBy = null;

    public String getSynopsis() {
        return synopsis;
    }

    public String getObsoletes() {
        return obsoletes;
    }

    public String getRequires() {
        return requires;
    }

    public String getIncompat() {
        return incompat;
    }

    public String getObsolesces() {
        return obsolesces;
    }

    public String getPrefers() {
        return prefers;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getSize() {
        return size;
    }

    public String getEntitlementList() {
        return entitlementList;
    }

    public PatchProperties getProperties() {
        return properties;
    }

    /**
     * null keeps the current flags, so getProperties never gives null.
     */
    public void setProperties(PatchProperties properties) {
        // A null argument is ignored rather than stored.
        if (properties != null) {
            this.properties = properties;
        }
    }

    /**
     * Sets a field as the patch database names it: synopsis, obsoletes, requires, incompat,
     * obsolesces, prefers, obsolescedBy, properties, realizations (blank-separated),
     * entitlement, releaseDate or size. Other names are ignored.
     */
    public void setField(String name, String value)
            throws NoSuchRealizationException, MalformedPatchException {
        if (name.equals("synopsis")) {
            synopsis = value;
        } else if (name.equals("obsoletes")) {
            obsoletes = value;
        } else if (name.equals("requires")) {
            requires = value;
        } else if (name.equals("incompat")) {
            incompat = value;
        } else if (name.equals("obsolesces")) {
            obsolesces = value;
        } else if (name.equals("prefers")) {
            prefers = value;
        } else if (name.equals("obsolescedBy")) {
            // Parsing happens before the assignment, so a malformed ID throws
            // MalformedPatchException and the earlier obsolescedBy value is kept.
            obsolescedBy = new PatchID(value);
        } else if (name.equals("properties")) {
            // Replaces the whole flag set; names are lower-cased, so "SingleUser" sets the
            // singleuser flag.
            properties = new PatchProperties(value);
        } else if (name.equals("entitlement")) {
            entitlementList = value;
        } else if (name.equals("releaseDate")) {
            releaseDate = value;
        } else if (name.equals("size")) {
            size = value;
        } else if (name.equals("realizations")) {
            // Appends rather than replaces: calls with "a b" and then "c" leave three entries, and
            // a value of only blanks adds none. If a Realization constructor throws, the tokens
            // before it stay added.
            for (StringTokenizer st = new StringTokenizer(value); st.hasMoreTokens();) {
                realizations.addElement(new Realization(st.nextToken()));
            }
        }
    }

    public Enumeration getRealizations() {
        return realizations.elements();
    }

    public PatchID getObsolescedBy() throws NoSuchPatchException {
        // Throwing here, rather than returning null, lets callers tell "no successor recorded"
        // apart from a successor.
        if (obsolescedBy == null) {
            throw new NoSuchPatchException("No obsoleting patch is recorded.");
        }
        return obsolescedBy;
    }
}
