package com.sun.cacao.common.instrum;

/**
 * A named series of samples, such as durations: their number, total, minimum and maximum.
 */
public class Gauge extends Statistics.Instrument {

    private long count;

    private long total;

    private long min;

    private long max;

    Gauge(String name) {
        super(name);
    }

    /**
     * Adds one sample.
     */
    public void addSample(long value) {
        addSample(1, value);
    }

    /**
     * Adds a batch of samples of the given total, such as the time taken for that many items;
     * the minimum and maximum are those of the batch average.
     */
    public synchronized void addSample(long samples, long batchTotal) {
        if (!Statistics.recording || samples <= 0) {
            return;
        }
        long value = batchTotal / samples;
        if (count == 0 || value < min) {
            min = value;
        }
        if (count == 0 || value > max) {
            max = value;
        }
        count += samples;
        total += batchTotal;
    }

    synchronized void reset() {
        count = 0;
        total = 0;
        min = 0;
        max = 0;
    }

    public synchronized String toString() {
        return name + " : samples = " + count + ", total = " + total + ", min = " + min
            + ", max = " + max + ", average = " + (count == 0 ? 0 : total / count);
    }
}
