package com.sun.patchpro.manipulators;

/**
 * An install that failed with a reason code: the exit code of the patch-add command (2 already
 * installed, 3 not run as root, 9 package tool missing, 18 not enough space) or the installer's
 * own (54 image missing, 56 unexpected problem). A message alone gives code 0.
 */
public class PatchInstallFailedException extends InstallFailedException {

    private final int reasonCode;

    public PatchInstallFailedException(String message) {
        this(0, message);
    }

    public PatchInstallFailedException(int reasonCode) {
        this(reasonCode, "The patch install failed with code " + reasonCode + ".");
    }

    public PatchInstallFailedException(int reasonCode, String message) {
        super(message);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
