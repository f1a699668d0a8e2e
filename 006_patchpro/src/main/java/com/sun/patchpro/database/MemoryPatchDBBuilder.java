/*
 * Reads a downloaded patch set from its zip into a map of revisions keyed by ID string, then wraps
 * that map in an anonymous PatchDB. The map is filled once in buildDB and only read afterwards.
 * Exact lookups are plain gets, while the newest-revision lookups rely on the map's sorted key
 * order, where all revisions of one base code sit side by side.
 */
package com.sun.patchpro.database;

import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.server.DownloadPatchDBException;
import com.sun.patchpro.server.PatchServerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Builds an in-memory PatchDB from the patch set the server offers.
 */
public class MemoryPatchDBBuilder {

    /**
     * Fetches the named patch set (Database/NAME.zip) through the patch server and reads its entry
     * NAME: a stanza per patch revision, stanzas parted by a blank line, lines "field: value"
     * with the field "patch" giving the revision's ID and the others its PatchInfo fields.
     */
    public PatchDB buildDB(String patchSet) throws PatchProException {
        File zip = new PatchServerProxy(PatchProProperties.getInstance()).downloadPatchDB(patchSet);
        // A sorted map keyed by getPatchID() strings; getLatestPatch and getLatestPatches depend
        // on that string order.
        final TreeMap patches = new TreeMap();
        try {
            ZipFile z = new ZipFile(zip);
            try {
                ZipEntry entry = z.getEntry(patchSet);
                if (entry == null) {
                    throw new DownloadPatchDBException("The patch database " + zip + " holds no "
                        + patchSet + ".");
                }
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(z.getInputStream(entry), StandardCharsets.UTF_8));
                PatchInfoImpl info = new PatchInfoImpl();
                String id = null;
                String line;
                // The loop makes one last pass with line null at end of input, so a final stanza
                // with no trailing blank line is still stored.
                do {
                    line = in.readLine();
                    int colon = (line == null) ? -1 : line.indexOf(':');
                    if (colon > 0 && line.substring(0, colon).trim().equals("patch")) {
                        id = line.substring(colon + 1).trim();
                    } else if (colon > 0) {
                        info.setField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    } else if (line == null || line.trim().length() == 0) {
                        // A stanza without a "patch" line is dropped, and a repeated ID replaces
                        // the earlier revision.
                        if (id != null) {
                            PatchID pid = new PatchID(id);
                            patches.put(pid.getPatchID(), new PatchImpl(info, pid));
                        }
                        // A fresh PatchInfoImpl per stanza keeps fields from carrying over;
                        // consecutive blank lines store nothing.
                        info = new PatchInfoImpl();
                        id = null;
                    } else {
                        throw new DownloadPatchDBException("Malformed line in the patch database "
                            + patchSet + ": " + line);
                    }
                } while (line != null);
            } finally {
                // Closes the zip also when a malformed line throws.
                z.close();
            }
        } catch (IOException e) {
            throw new DownloadPatchDBException("Cannot read the patch database " + zip + ": "
                + e.getMessage());
        }
        return new PatchDB() {
            public PatchImpl getLatestPatch(PatchID id) throws NoSuchPatchException {
                // floorEntry gives the greatest key not above BASE-99; with keys 100-01 and 100-03
                // it returns 100-03. With no revision of that base code it may land on another
                // patch's key, which the base code check rejects.
                Map.Entry e = patches.floorEntry(id.getBasecode() + "-99");
                if (e == null || !((PatchImpl) e.getValue()).getPatchID().getBasecode()
                    .equals(id.getBasecode())) {
                    throw new NoSuchPatchException("Patch " + id.getBasecode()
                        + " is not in the patch database.");
                }
                return (PatchImpl) e.getValue();
            }

            public PatchImpl getPatch(PatchID id) throws NoSuchPatchException {
                PatchImpl p = (PatchImpl) patches.get(id.getPatchID());
                if (p == null) {
                    throw new NoSuchPatchException("Patch " + id.getPatchID()
                        + " is not in the patch database.");
                }
                return p;
            }

            public Collection getLatestPatches() {
                TreeMap latest = new TreeMap();
                // Values come in key order, so each base code's later revisions overwrite earlier
                // ones, leaving the last in string order, and the result is ordered by base code.
                for (Iterator i = patches.values().iterator(); i.hasNext();) {
                    PatchImpl p = (PatchImpl) i.next();
                    latest.put(p.getPatchID().getBasecode(), p);
                }
                return latest.values();
            }
        };
    }
}
