package com.sun.patchpro.host;

import com.sun.patchpro.patch.PatchID;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A host to analyse and patch, with the session data of this run.
 */
public class Host implements ReadOnlyHost {

    private final String address;
    private final SessionData sessionData = new SessionData();
    private final Vector associates = new Vector();

    public Host(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public boolean isAddress(String address) {
        return this.address.equals(address);
    }

    public SessionData getSessionData() {
        return sessionData;
    }

    public Enumeration getAssociates() {
        return associates.elements();
    }

    public int getAssociateCount() {
        return associates.size();
    }

    public boolean hasPatch(PatchID id) {
        throw new UnsupportedOperationException("issue 16: analysis (installed patches)");
    }

    public void printXMLPatchListSet(int sessionType, int indent, PrintWriter writer) {
        throw new UnsupportedOperationException("issue 16: session results");
    }
}
