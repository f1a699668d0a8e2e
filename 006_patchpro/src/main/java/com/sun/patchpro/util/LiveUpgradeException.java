package com.sun.patchpro.util;

import com.sun.patchpro.model.PatchProException;

/**
 * Reported when a live-upgrade command fails; see PatchProException for the
 * arguments.
 */
public class LiveUpgradeException extends PatchProException {
    public LiveUpgradeException(String name, String messageKey, String remedyKey, int severity) {
        super(name, messageKey, remedyKey, severity);
    }
}
