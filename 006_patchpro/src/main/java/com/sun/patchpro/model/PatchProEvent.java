package com.sun.patchpro.model;

import java.util.EventObject;

/**
 * Sent by the model to its PatchProListeners; the source is the model.
 */
public class PatchProEvent extends EventObject {
    private String errorMessage;

    public PatchProEvent(Object source, String errorMessage) {
        super(source);
        this.errorMessage = errorMessage;
    }

    /**
     * The message that goes with the event (a progress text or a failure).
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
