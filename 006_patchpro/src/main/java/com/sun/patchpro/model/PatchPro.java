package com.sun.patchpro.model;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.PatchList;

/**
 * The patch model: analyses a host, and downloads and installs the patches it needs. Each
 * operation reports to the PatchProListeners and ends with patchproDone.
 */
public interface PatchPro {

    void addListener(PatchProListener listener);

    void removeListener(PatchProListener listener);

    /**
     * False for a run that asks nothing of the user (-n).
     */
    void setInteractive(boolean interactive);

    boolean isInteractive();

    Host getHost();

    void analyzeHost();

    void assessNeededPatches();

    PatchList getNeededPatches();

    void downloadPatches();

    PatchList getUnavailablePatches();

    void installPatches();
}
