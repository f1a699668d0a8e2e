package com.sun.cacao.commandstream.impl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents the output part of one the command streams:
 * - The standard output stream
 * - The error output stream
 */
public class CommandOutputStream extends OutputStream {

    /**
     * The output stream.
     */
    protected OutputStream out = null;

    /**
     * The lock on the static output stream used by the error and standard
     * output stream.
     */
    private CommandOutputMutex lock = null;

    /**
     * A flag indicating that this output stream is used to handle the error
     * stream (when <code>true</code>) or the output stream when
     * <code>false</code>.
     */
    private boolean usedForError = false;

    /**
     * CommandOutputStream constructor.
     *
     * @param output the underlying output stream.
     * @param isError a flag indicating that this output stream is used for
     * the error stream (<code>true</code>) or for the output stream
     *  (<code>false</code>)
     */
    public CommandOutputStream(OutputStream output, boolean isError,
                               CommandOutputMutex lock) {

        this.out = output;
        this.usedForError = isError;
        this.lock = lock;
    }

    /**
     * Writes the specified byte to this output stream.
     *
     * @param b the byte.
     *
     * @exception IOException An I/O error occurs.
     */
    public void write(int b)
        throws IOException {

        boolean wasUsedForError = lock.acquire(usedForError);

        try {
            // Write the token and the stream identification when needed
            if (wasUsedForError != usedForError) {
                // Write the escape character '~'
                out.write(126);
                // Write the new stream identification: '<' for error, '>' for output
                out.write((usedForError == true) ? 60 : 62);
            }

            // Escape the escape character when needed
            if (b == 126) {
                out.write(b);
            }
        // Write the byte
            out.write(b);
        } finally {
            // Release the lock on the static output stream
            lock.release();
        }
    }

    /**
     * Flushes this output stream and forces any buffered output bytes to be
     * written out.
     *
     * @exception IOException An I/O error occurs.
     */
    public void flush()
        throws IOException {

        lock.acquire();

        try {
            out.flush();
        } finally {
            // Release the lock on the static output stream
            lock.release();
        }
    }

    /**
     * Returns a hash code value for the object.
     *
     * This method is supported for the benefit of hashtables such as those
     * provided by <code>java.util.Hashtable</code>.
     *
     * @return the hash code value for this object.
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return out.hashCode();
    }

    /**
     * Creates and returns a copy of this object.
     *
     * @return a clone of this instance.
     *
     * @exception CloneNotSupportedException if the object's class does not
     *                                       support the <code>Cloneable</code>
     *                                       interface.
     *
     * @see java.lang.Cloneable
     *
     * @see java.lang.Object#clone()
     */
    protected Object clone()
        throws CloneNotSupportedException {

        Object clone = super.clone();

        ((CommandOutputStream)clone).out = out;

        return clone;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param obj the reference object with which to compare.
     *
     * @return <code>true</code> if this object is the same as the obj
     *         argument; <code>false</code> otherwise.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj instanceof CommandOutputStream) {
            return out.equals(((CommandOutputStream)obj).out);
        }

        return false;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object.
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return out.toString();
    }
}
