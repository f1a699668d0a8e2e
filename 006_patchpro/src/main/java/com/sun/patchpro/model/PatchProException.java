package com.sun.patchpro.model;

/**
 * Base of the model's checked exceptions. The four-argument form is the one the providers record
 * in a host's session data: the exception's name, the key of its message, the key of its remedy
 * and the log level it is reported at.
 */
public class PatchProException extends Exception {
    private int severity = 2;

    public PatchProException(String message) {
        super(message);
    }

    /**
     * The message is the cause's own message, so the user sees the cause's text.
     */
    public PatchProException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    public PatchProException(String name, String messageKey, String remedyKey, int severity) {
        super(messageKey);
        this.severity = severity;
    }

    /**
     * The log level this exception is reported at.
     */
    public int getSeverity() {
        return severity;
    }
}
