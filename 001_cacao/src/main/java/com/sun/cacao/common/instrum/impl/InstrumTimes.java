package com.sun.cacao.common.instrum.impl;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Time helpers for the cacao instrumentation, using nanosecond time
 *  when available and millisecond time otherwise.
 */
public class InstrumTimes {
    
    // Date display formatter used in the cacao instrumentation library
    private static SimpleDateFormat SimpleDateFmt = null;
    private static String dateFormat = "yyyy.MM.dd-HH:mm:ss:SSS";

    private static InstrumTimeGetter myTimeGetter = null;

    // Selects the time getter depending on System.nanoTime() availability
    static {
            // The date uses the JVM default time zone. Milliseconds follow a ':' rather than a
            // '.'.
            SimpleDateFmt = new SimpleDateFormat(dateFormat);
            // this method may not exist on older runtimes
            Method timeMethod = null;
            try {
                // The lookup only selects the getter. InstrumNanoTimes repeats its own lookup. If
                // nanoTime is missing, nanosecond values come from millisecond time multiplied by
                // 1,000,000.
                timeMethod = System.class.getMethod("nanoTime", null);
                myTimeGetter = new InstrumNanoTimes();
            } catch (Throwable t) {
                myTimeGetter = new InstrumMilliTimes();
            }
    }
    
    /** Output current time in nanoseconds.
     */
    public static long getNsTime()
    {
        // The origin depends on the getter: the epoch for the millisecond fallback, an arbitrary
        // origin for nanoTime. Only differences between readings are comparable.
        return myTimeGetter.getNanoTime();
    }

    /** Output current time in milliseconds.
     */
    public static long getMsTime()
    {
        return myTimeGetter.getMilliTime();
    }

    /**
     * This function will transform the given current time millis into a string
     * Date which will be the cacao one.
     */
    public static String formatTime(long time) {
        synchronized (SimpleDateFmt) {
            return SimpleDateFmt.format(new Date(time));
        }
    }
}
