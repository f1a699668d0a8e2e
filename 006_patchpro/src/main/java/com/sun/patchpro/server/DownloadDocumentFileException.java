package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * A document could not be downloaded from the patch server or unpacked.
 */
public class DownloadDocumentFileException extends PatchProException {

    public DownloadDocumentFileException(String message) {
        super(message);
    }
}
