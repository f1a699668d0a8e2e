package com.sun.patchpro.host;

import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchList;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * A host to analyse and patch, with the session data of this run.
 */
public class Host implements ReadOnlyHost {

    private final String address;
    private final SessionData sessionData = new SessionData(this);
    private final Vector associates = new Vector();
    private final Set packages = new HashSet();
    private final Hashtable patches = new Hashtable();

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

    /**
     * Reads what is installed under the host's root folder, where the OS package and patch
     * commands record it: a package is a folder var/sadm/pkg/NAME holding a pkginfo file, a patch
     * a folder var/sadm/patch/ID.
     */
    public void analyze(String root) throws PatchProException {
        File pkgDir = new File(root, "var/sadm/pkg");
        String[] names = pkgDir.list();
        if (names == null) {
            throw new PatchProException("Cannot read the installed packages in " + pkgDir + ".");
        }
        for (int i = 0; i < names.length; i++) {
            if (new File(pkgDir, names[i] + "/pkginfo").isFile()) {
                packages.add(names[i]);
            }
        }
        names = new File(root, "var/sadm/patch").list();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                PatchID id = new PatchID(names[i]);
                if (!hasPatch(id)) {
                    patches.put(id.getBasecode(), id.getPatchID());
                }
            } catch (MalformedPatchException e) {
                // not a patch record
            }
        }
    }

    public boolean hasPackage(String name) {
        return packages.contains(name);
    }

    /**
     * True when the host has this revision of the patch or a later one.
     */
    public boolean hasPatch(PatchID id) {
        String installed = (String) patches.get(id.getBasecode());
        return installed != null && installed.compareTo(id.getPatchID()) >= 0;
    }

    /**
     * Writes a host element holding, as patchList elements, the patches required (session type
     * bit 1), downloaded and not downloaded (bit 2) and not installed (bit 16).
     */
    public void printXMLPatchListSet(int sessionType, int indent, PrintWriter writer) {
        String pad = " ".repeat(indent);
        if (indent == 0) {
            writer.println("<?xml version=\"1.0\"?>");
        }
        writer.println(pad + "<host address=\"" + address + "\">");
        if ((sessionType & 1) != 0) {
            printXMLPatchList("required", sessionData.getPatchesRequired(), pad, writer);
        }
        if ((sessionType & 2) != 0) {
            printXMLPatchList("downloaded", sessionData.getPatchesDownloaded(), pad, writer);
            printXMLPatchList("notDownloaded", sessionData.getPatchesNotDownloaded(), pad, writer);
        }
        if ((sessionType & 16) != 0) {
            printXMLPatchList("notInstalled", sessionData.getPatchesNotInstalled(), pad, writer);
        }
        writer.println(pad + "</host>");
    }

    private static void printXMLPatchList(String type, PatchList list, String pad,
                                          PrintWriter writer) {
        writer.println(pad + "  <patchList type=\"" + type + "\">");
        try {
            for (int i = 0; i < list.size(); i++) {
                IPatch p = list.getIPatchAt(i);
                writer.println(pad + "    <patch id=\"" + p.getPatchIDKey() + "\" synopsis=\""
                    + xml(p.getPatchInfo().getSynopsis()) + "\""
                    + (p.hasError() ? " error=\"" + xml(p.getError()) + "\"" : "") + "/>");
            }
        } catch (NoSuchPatchException e) {
            // the index is inside the list
        }
        writer.println(pad + "  </patchList>");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
