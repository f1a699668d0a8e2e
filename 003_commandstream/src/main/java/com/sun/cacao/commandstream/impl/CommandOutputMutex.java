package com.sun.cacao.commandstream.impl;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Lock shared by the standard and error output streams of one command: one
 * writer at a time, and it remembers which of the two streams wrote last.
 */
public class CommandOutputMutex {

    private Thread owner = null;

    private boolean usedForError = false;

    /**
     * Take the lock for a write on the given stream.
     *
     * @param isError true for the error stream.
     *
     * @return true if the last write was on the error stream.
     */
    public synchronized boolean acquire(boolean isError) throws IOException {
        acquire();
        boolean wasUsedForError = usedForError;
        usedForError = isError;
        return wasUsedForError;
    }

    /**
     * Take the lock, waiting while another thread holds it.
     */
    public synchronized void acquire() throws IOException {
        while (owner != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        owner = Thread.currentThread();
    }

    /**
     * Release the lock.
     */
    public synchronized void release() {
        owner = null;
        notifyAll();
    }
}
