package com.sun.cacao.commandstream.impl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a command request input stream.
 *
 * It has the capability to detect the special character sequence that marks the
 * end of the command.
 */
public class CommandInputStream extends InputStream {

    /**
     * The input stream.
     */
    private InputStream in = null;

    /**
     * Flag indicating whether the end of stream token has been reached or
     * not.
     */
    private boolean isClosed = false;

    /**
     * CommandInputStream constructor.
     *
     * @param in the real input stream.
     */
    public CommandInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Reads the next byte of data from the input stream.
     *
     * @return the next byte of data, or <code>-1</code>  if the end of the
     *         stream is reached.
     *
     * @exception IOException Reading the next byte fails.
     */
    public int read()
        throws IOException {

        // End of stream has already been reached
        if (isClosed == true) {
            return -1;
        }

        int c = in.read();

        // Escape character '~'
        if (c == 126) {
            int esc = in.read();

            // End of command in ASCII: 33
            if (esc == 33) {
                isClosed = true;
                return -1;
            }

            return esc;
        }
        return c;
    }

    /**
     * Returns an estimate of the number of bytes that can be read (or skipped
     * over) from this input stream without blocking by the next invocation
     * of a method for this input stream.
     *
     * @return the number of bytes that can be read from this input stream
     *         without blocking.
     *
     * @exception IOException An I/O error occurs.
     */
    public int available()
        throws IOException {

        if (isClosed == true) {
            return 0;
        }

        return in.available();
    }

    /**
     * Closes this input stream and releases any system resources associated
     * with the stream.
     *
     * @exception IOException An I/O error occurs.
     */
    public void close()
        throws IOException {

        isClosed = true;
    }

    /**
     * Marks the current position in this input stream.
     *
     * @param readlimit the maximum limit of bytes that can be read before the
     *                  mark position become invalid.
     */
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    /**
     * Tests if this input stream supports the mark and reset methods.
     *
     * @return <code>true</code> if this stream type supports the mark and
     *         reset method; <code>false</code> otherwise.
     */
    public boolean markSupported() {
        return in.markSupported();
    }

    /**
     * Repositions this stream to the position at the time the mark method was
     * last called on this input stream.
     *
     * @exception IOException An I/O error occurs.
     */
    public synchronized void reset()
        throws IOException {

        in.reset();
        isClosed = false;
    }

    /**
     * Skips over and discards <code>n</code> bytes of data from this input
     * stream.
     *
     * @param n the number of bytes to be skipped.
     *
     * @return the actual number of bytes skipped.
     *
     * @exception IOException An I/O error occurs.
     */
    public long skip(long n)
        throws IOException {

        if (isClosed == true) {
            throw new EOFException();
        }

        return in.skip(n);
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
        return in.hashCode();
    }

    /**
     * Creates and returns a copy of this object.
     *
     * All the fields of the class are copied.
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

        ((CommandInputStream)clone).in = in;
        ((CommandInputStream)clone).isClosed = isClosed;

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
        if (obj instanceof CommandInputStream) {
            return (in.equals(((CommandInputStream)obj).in) &&
                    (isClosed == ((CommandInputStream)obj).isClosed));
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
        return in.toString();
    }
}
