/*
 * Keeps the highest value passed to updateValue while Statistics is recording.
 * Statistics.createHighWatermark makes one per name and shares it, and each container start zeroes
 * it.
 */
package com.sun.cacao.common.instrum;

/**
 * A named highest value reached.
 */
public class Watermark extends Statistics.Instrument {

    private long value;

    Watermark(String name) {
        super(name);
    }

    public synchronized void updateValue(long newValue) {
        // The mark starts at zero, so a negative value never becomes it. For example, updates 5, 3
        // and 9 leave 9.
        if (Statistics.recording && newValue > value) {
            value = newValue;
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
