package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * The patch database could not be downloaded.
 */
public class DownloadPatchDBException extends PatchProException {

    public DownloadPatchDBException(String message) {
        super(message);
    }
}
