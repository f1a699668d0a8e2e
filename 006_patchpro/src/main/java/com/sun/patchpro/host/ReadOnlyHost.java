package com.sun.patchpro.host;

import com.sun.patchpro.patch.PatchID;

import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * A host as the command line reads it: its address, its session data, the hosts associated with
 * it and the patches it has.
 */
public interface ReadOnlyHost {

    String getAddress();

    boolean isAddress(String address);

    SessionData getSessionData();

    /**
     * The associated ReadOnlyHost objects.
     */
    Enumeration getAssociates();

    int getAssociateCount();

    boolean hasPatch(PatchID id);

    /**
     * Writes the session's patch lists of the given session type as XML.
     */
    void printXMLPatchListSet(int sessionType, int indent, PrintWriter writer);
}
