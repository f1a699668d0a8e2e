package com.sun.patchpro.model;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.Percentage;

import java.util.Vector;

/**
 * The PatchPro model of the command line. Its progress and failure are those of the operation
 * that runs or ran last.
 */
public class PatchProModel implements PatchPro {

    private final Vector listeners = new Vector();
    private boolean interactive = true;
    private Percentage progress = new Percentage(0);
    private Throwable failure = null;

    public void addListener(PatchProListener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(PatchProListener listener) {
        listeners.removeElement(listener);
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public Percentage getPatchProProgress() {
        return progress;
    }

    public Throwable getPatchProFailure() {
        return failure;
    }

    /**
     * Sets up the host of this run without analysing it.
     */
    public void initHost() {
        throw new UnsupportedOperationException("issue 16: analysis");
    }

    public Host getHost() {
        throw new UnsupportedOperationException("issue 16: analysis");
    }

    public void analyzeHost() {
        throw new UnsupportedOperationException("issue 16: analysis");
    }

    public void assessNeededPatches() {
        throw new UnsupportedOperationException("issue 16: analysis");
    }

    public PatchList getNeededPatches() {
        throw new UnsupportedOperationException("issue 16: analysis");
    }

    public void downloadPatches() {
        throw new UnsupportedOperationException("issue 17: download");
    }

    /**
     * downloadPatches(true) downloads the patches named on the command line (-d -p ... -f).
     */
    public void downloadPatches(boolean named) {
        throw new UnsupportedOperationException("issue 17: download");
    }

    public PatchList getUnavailablePatches() {
        throw new UnsupportedOperationException("issue 17: download");
    }

    public void installPatches() {
        throw new UnsupportedOperationException("issue 18: install");
    }
}
