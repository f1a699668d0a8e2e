package com.sun.cacao.common.instrum;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanServer;

/**
 * The named counters, gauges and watermarks of the process. It needs no container: the
 * instruments record from their creation. A container start begins a new session with every
 * value at zero; its stop ends the session and the values keep their last state.
 */
public class Statistics {

    private static final Statistics instance = new Statistics();

    /**
     * False between a container stop and the next start: the instruments then ignore updates.
     */
    static volatile boolean recording = true;

    private final Map counters = new TreeMap();

    private final Map gauges = new TreeMap();

    private final Map watermarks = new TreeMap();

    private Statistics() {
    }

    /**
     * @return the statistics of the process, never null
     */
    public static Statistics getInstance() {
        return instance;
    }

    /**
     * Returns the counter of that name, created on first use.
     *
     * @param callerSynchronized true when the caller already serializes the increments, so the
     * counter does not lock
     */
    public Counter createCounter(String name, boolean callerSynchronized) {
        synchronized (counters) {
            Counter counter = (Counter) counters.get(name);
            if (counter == null) {
                counter = new Counter(name, callerSynchronized);
                counters.put(name, counter);
            }
            return counter;
        }
    }

    /**
     * @return the gauge of that name, created on first use
     */
    public Gauge createGauge(String name) {
        synchronized (gauges) {
            Gauge gauge = (Gauge) gauges.get(name);
            if (gauge == null) {
                gauge = new Gauge(name);
                gauges.put(name, gauge);
            }
            return gauge;
        }
    }

    /**
     * @return the watermark of that name, keeping the highest value, created on first use
     */
    public Watermark createHighWatermark(String name) {
        synchronized (watermarks) {
            Watermark watermark = (Watermark) watermarks.get(name);
            if (watermark == null) {
                watermark = new Watermark(name);
                watermarks.put(name, watermark);
            }
            return watermark;
        }
    }

    /**
     * Begins the session of the container running on the server: every value restarts at zero.
     */
    public void start(MBeanServer mbs) {
        reset(counters);
        reset(gauges);
        reset(watermarks);
        recording = true;
    }

    /**
     * Ends the session of the container running on the server: the values are kept as they are.
     */
    public void stop(MBeanServer mbs) {
        recording = false;
    }

    /**
     * @return one "name = value" line per counter, by name
     */
    public String[] getCounters() {
        return dump(counters);
    }

    /**
     * @return one line per gauge, by name
     */
    public String[] getGauges() {
        return dump(gauges);
    }

    /**
     * @return one line per watermark, by name
     */
    public String[] getWatermarks() {
        return dump(watermarks);
    }

    /**
     * @return the number of lines of each of the three dumps
     */
    public String[] getInfoStringSizes() {
        return new String[] {
            "counters = " + getCounters().length,
            "gauges = " + getGauges().length,
            "watermarks = " + getWatermarks().length};
    }

    private static String[] dump(Map instruments) {
        synchronized (instruments) {
            String[] lines = new String[instruments.size()];
            Iterator iter = instruments.values().iterator();
            for (int i = 0; iter.hasNext(); i++) {
                lines[i] = iter.next().toString();
            }
            return lines;
        }
    }

    private static void reset(Map instruments) {
        synchronized (instruments) {
            Iterator iter = instruments.values().iterator();
            while (iter.hasNext()) {
                ((Instrument) iter.next()).reset();
            }
        }
    }

    /**
     * What the three kinds of instruments share.
     */
    abstract static class Instrument {

        final String name;

        Instrument(String name) {
            this.name = name;
        }

        abstract void reset();
    }
}
