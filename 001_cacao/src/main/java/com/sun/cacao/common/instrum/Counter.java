/*
 * Counts events while Statistics is recording. Statistics.createCounter makes one counter per name
 * and shares it, and each container start zeroes it through reset.
 */
package com.sun.cacao.common.instrum;

/**
 * A named count of events.
 */
public class Counter extends Statistics.Instrument {

    private final boolean callerSynchronized;

    private long value;

    Counter(String name, boolean callerSynchronized) {
        super(name);
        this.callerSynchronized = callerSynchronized;
    }

    public void incrementValue() {
        if (!Statistics.recording) {
            return;
        }
        // The lock is skipped only when the caller already serializes increments. Otherwise
        // concurrent value++ calls could lose updates, since the read, add and write are not
        // atomic.
        if (callerSynchronized) {
            value++;
        } else {
            synchronized (this) {
                value++;
            }
        }
    }

    public synchronized long getValue() {
        return value;
    }

    synchronized void reset() {
        value = 0;
    }

    public String toString() {
        return name + " = " + getValue();
    }
}
