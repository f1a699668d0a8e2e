package com.sun.patchpro.model;

/**
 * Wraps an unexpected throwable so it can travel as an unchecked exception.
 */
public class PatchProRuntimeException extends RuntimeException {
    private Throwable target;

    public PatchProRuntimeException(Throwable target) {
        this(target.toString(), target);
    }

    public PatchProRuntimeException(String message, Throwable target) {
        super(message, target);
        this.target = target;
    }

    /**
     * The wrapped throwable, or null.
     */
    public Throwable getTargetException() {
        return target;
    }
}
