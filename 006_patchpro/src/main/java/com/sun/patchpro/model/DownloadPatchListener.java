package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the progress, completion and failure of a patch download.
 */
public interface DownloadPatchListener extends EventListener {
    void downloadPatchProgress(DownloadPatchEvent e);

    void downloadPatchDone(DownloadPatchEvent e);

    void downloadPatchFailed(DownloadPatchEvent e);
}
