package com.sun.patchpro.model;

import java.util.EventObject;

/**
 * Sent to InstallPatchListeners; carries the progress or failure message.
 */
public class InstallPatchEvent extends EventObject {
    private String message;

    public InstallPatchEvent(Object source) {
        this(source, null);
    }

    public InstallPatchEvent(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
