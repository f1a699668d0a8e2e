package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * The realization detectors could not be downloaded.
 */
public class DownloadRealizationException extends PatchProException {

    public DownloadRealizationException(String message) {
        super(message);
    }
}
