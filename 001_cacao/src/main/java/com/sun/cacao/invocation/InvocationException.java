package com.sun.cacao.invocation;

/**
 * A command run by InvokeCommand could not be spawned or ended with a non-zero exit value. It
 * carries the statuses of the commands run, the failing one last.
 */
public class InvocationException extends Exception {

    private static final long serialVersionUID = 1L;

    private InvocationStatus[] statusArray;

    public InvocationException(String message, InvocationStatus status) {
        super(message);
        this.statusArray = new InvocationStatus[] {status};
    }

    public InvocationStatus[] getInvocationStatusArray() {
        return statusArray;
    }

    public void setInvocationStatusArray(InvocationStatus[] statusArray) {
        this.statusArray = statusArray;
    }
}
