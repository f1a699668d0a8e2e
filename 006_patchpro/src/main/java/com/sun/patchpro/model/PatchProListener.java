package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the progress, completion and failure of the model's operations.
 */
public interface PatchProListener extends EventListener {
    void patchproProgress(PatchProEvent ppe);

    void patchproDone(PatchProEvent ppe);

    void patchproFailed(PatchProEvent ppe);
}
