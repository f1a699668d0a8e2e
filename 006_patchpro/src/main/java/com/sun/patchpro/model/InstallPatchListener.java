package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the progress, completion and failure of a patch install.
 */
public interface InstallPatchListener extends EventListener {
    void installPatchProgress(InstallPatchEvent e);

    void installPatchDone(InstallPatchEvent e);

    void installPatchFailed(InstallPatchEvent e);
}
