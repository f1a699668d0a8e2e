package com.sun.patchpro.host;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What one run learns about a host: the patches it requires, the download results, the install
 * results by status code (9 means installed), and the problems met on the way.
 */
public class SessionData {

    private final PatchProProperties properties = PatchProProperties.getInstance();
    private final Vector exceptions = new Vector();
    private final Hashtable statusLists = new Hashtable();
    private PatchList required = new PatchListImpl();
    private final PatchListImpl downloaded = new PatchListImpl();
    private final PatchListImpl alreadyPresent = new PatchListImpl();
    private final PatchListImpl unavailable = new PatchListImpl();
    private final PatchListImpl corrupt = new PatchListImpl();
    private boolean ignore = false;
    private PatchDB patchDB = null;
    private HostSpecificInterpreter interpreter = null;

    public SessionData() {
    }

    /**
     * Session data of the host, whose patch data expressions its interpreter evaluates.
     */
    public SessionData(Host host) {
        interpreter = new HostSpecificInterpreter(host);
    }

    public PatchProProperties getProperties() {
        return properties;
    }

    /**
     * The patch database the host was assessed against; null before an assessment.
     */
    public PatchDB getPatchDB() {
        return patchDB;
    }

    public void setPatchDB(PatchDB patchDB) {
        this.patchDB = patchDB;
    }

    /**
     * The host's interpreter; null for session data that belongs to no host.
     */
    public HostSpecificInterpreter getInterpreter() {
        return interpreter;
    }

    public Collection getPatchProExceptions() {
        return exceptions;
    }

    public void addPatchProException(PatchProException e) {
        exceptions.addElement(e);
    }

    public boolean getIgnoreStatus() {
        return ignore;
    }

    /**
     * An ignored host takes no part in the install session.
     */
    public void setIgnoreStatus(boolean ignore) {
        this.ignore = ignore;
    }

    public PatchList getPatchesRequired() {
        return required;
    }

    public void setPatchesRequired(PatchList patches) {
        required = patches;
    }

    /**
     * Records the patch under the status code, with the message as its error.
     */
    public void addToPatchList(int status, Patch patch, String message) {
        PatchListImpl list = (PatchListImpl) statusLists.get(Integer.valueOf(status));
        if (list == null) {
            list = new PatchListImpl();
            statusLists.put(Integer.valueOf(status), list);
        }
        IPatch p = new IPatch(patch);
        p.setError(message);
        list.addIPatch(p);
    }

    /**
     * Every patch recorded under a status other than 9 (installed) and not installed since, once.
     */
    public PatchList getPatchesNotInstalled() {
        PatchListImpl installed = (PatchListImpl) statusLists.get(Integer.valueOf(9));
        PatchListImpl result = new PatchListImpl();
        for (Enumeration e = statusLists.keys(); e.hasMoreElements();) {
            Integer status = (Integer) e.nextElement();
            PatchListImpl list = (PatchListImpl) statusLists.get(status);
            for (int i = 0; status.intValue() != 9 && i < list.size(); i++) {
                String id = list.getIPatchAt(i).getPatchIDKey();
                if ((installed == null || installed.getIPatchByIDString(id) == null)
                    && result.getIPatchByIDString(id) == null) {
                    result.addIPatch(list.getIPatchAt(i));
                }
            }
        }
        return result;
    }

    public void addPatchDownloaded(String id) throws MalformedPatchException {
        downloaded.addIPatch(new IPatch(new PatchImpl(new PatchID(id))));
    }

    public PatchList getPatchesDownloaded() {
        return downloaded;
    }

    public void addPatchAlreadyPresent(Patch patch) {
        alreadyPresent.addIPatch(new IPatch(patch));
    }

    public void addPatchUnavailable(IPatch patch) {
        unavailable.addIPatch(patch);
    }

    /**
     * Records every patch of the list as unavailable with the same error.
     */
    public void addPatchesUnavailable(PatchList patches, String error) {
        for (int i = 0; i < patches.size(); i++) {
            try {
                IPatch p = new IPatch(patches.getPatchAt(i));
                p.setError(error);
                unavailable.addIPatch(p);
            } catch (NoSuchPatchException e) {
                // the index is inside the list
            }
        }
    }

    public void addPatchCorruptOnDownload(IPatch patch) {
        corrupt.addIPatch(patch);
    }

    public PatchList getPatchesCorruptOnDownload() {
        return corrupt;
    }

    /**
     * The patches unavailable on the server followed by those that failed validation.
     */
    public PatchList getPatchesNotDownloaded() {
        PatchListImpl result = new PatchListImpl();
        for (int i = 0; i < unavailable.size(); i++) {
            result.addIPatch(unavailable.getIPatchAt(i));
        }
        for (int i = 0; i < corrupt.size(); i++) {
            result.addIPatch(corrupt.getIPatchAt(i));
        }
        return result;
    }
}
