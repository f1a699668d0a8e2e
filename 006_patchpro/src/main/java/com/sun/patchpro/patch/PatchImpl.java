package com.sun.patchpro.patch;

/**
 * A patch revision as the database or a request names it. Without metadata it gets an empty
 * PatchInfoImpl, so getPatchInfo never gives null.
 */
public class PatchImpl implements Patch {

    private final PatchID id;
    private final PatchInfo info;
    private boolean locked = false;

    public PatchImpl(PatchID id) {
        this(null, id);
    }

    public PatchImpl(PatchInfo info, PatchID id) {
        this.info = (info == null) ? new PatchInfoImpl() : info;
        this.id = id;
    }

    public PatchID getPatchID() {
        return id;
    }

    public String getPatchIDKey() {
        return id.getPatchID();
    }

    public PatchInfo getPatchInfo() {
        return info;
    }

    public PatchContents getPatchContents() {
        return new PatchContents(this);
    }

    public synchronized boolean lock() {
        if (locked) {
            return false;
        }
        locked = true;
        return true;
    }

    public synchronized void unlock() {
        locked = false;
    }
}
