package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * The entitlement file could not be downloaded.
 */
public class DownloadEntitlementFileException extends PatchProException {

    public DownloadEntitlementFileException(String message) {
        super(message);
    }
}
