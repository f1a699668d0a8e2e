package com.sun.patchpro.util;

import com.sun.patchpro.model.PatchProException;

/**
 * Reported when the boot environment to install into does not exist; see PatchProException for the
 * arguments.
 */
public class BootEnvNotExistedException extends PatchProException {
    public BootEnvNotExistedException(String name, String messageKey, String remedyKey, int severity) {
        super(name, messageKey, remedyKey, severity);
    }
}
