package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * A patch download that failed. The reason code says why: 4 the server answered with an HTTP
 * error, 5 the signing certificate is not valid, 6 the signing certificate has been revoked; 0 when
 * only a message is given.
 */
public class DownloadPatchException extends PatchProException {

    private final int reasonCode;

    public DownloadPatchException(String message) {
        super(message);
        reasonCode = 0;
    }

    public DownloadPatchException(int reasonCode) {
        super(reasonCode == 4 ? "The patch server answered with an HTTP error."
            : reasonCode == 5 ? "The signing certificate is not valid; no patch can be downloaded."
            : reasonCode == 6 ? "The signing certificate has been revoked; no patch can be downloaded."
            : "Patch download failed, reason " + reasonCode + ".");
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
