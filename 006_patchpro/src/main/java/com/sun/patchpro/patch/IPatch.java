package com.sun.patchpro.patch;

import java.util.Enumeration;

/**
 * A patch as a patch list holds it: the patch itself and the error found for it, if any.
 * Wrapping an IPatch wraps the patch inside it, without its error.
 */
public class IPatch implements Patch {

    private final Patch patch;
    private String error = null;

    public IPatch(Patch patch) {
        this.patch = (patch instanceof IPatch) ? ((IPatch) patch).patch : patch;
    }

    public PatchID getPatchID() {
        return patch.getPatchID();
    }

    public String getPatchIDKey() {
        return patch.getPatchIDKey();
    }

    public PatchInfo getPatchInfo() {
        return patch.getPatchInfo();
    }

    public PatchContents getPatchContents() {
        return patch.getPatchContents();
    }

    /**
     * The reservation is the wrapped patch's, so every IPatch of one patch shares it.
     */
    public boolean lock() {
        return patch.lock();
    }

    public void unlock() {
        patch.unlock();
    }

    public Enumeration getRealizations() {
        return patch.getPatchInfo().getRealizations();
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
