/*
 * Carries a download's source and an optional message to its listeners.
 */
package com.sun.patchpro.model;

import java.util.EventObject;

/**
 * Sent to DownloadPatchListeners; carries the progress or failure message.
 */
public class DownloadPatchEvent extends EventObject {
    private String message;

    public DownloadPatchEvent(Object source) {
        // Without a message, getMessage returns null, so a listener must allow for that.
        this(source, null);
    }

    public DownloadPatchEvent(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
