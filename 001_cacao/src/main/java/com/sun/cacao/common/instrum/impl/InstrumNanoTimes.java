package com.sun.cacao.common.instrum.impl;

import java.lang.reflect.Method;

/**
 *  Retrieve timestamp from System.nanoTime(), looked up by reflection.
 */
public class InstrumNanoTimes implements InstrumTimeGetter {
    /**
     * The field is static but assigned by every constructor call.
     */
    private static Method timeMethod = null;

    /** Creates a new instance of InstrumNanoTimes */
    public InstrumNanoTimes() {
        // this method may not exist on older runtimes
        try {
            // If the lookup fails, timeMethod stays null. getNanoTime() then always returns 0.
            timeMethod = System.class.getMethod("nanoTime", null);
        } catch (Throwable t) {
        }
    }

    /** Returns nanosecond time.
     */
    public long getNanoTime() {
        Long localRes = null;
        try {
            // Any failure, including a null timeMethod, gives 0 instead of an exception. Values
            // share an arbitrary origin, so only differences between them mean anything.
            localRes = (Long) timeMethod.invoke(null, null);
        } catch (Throwable t) {
            return 0;
        }
        return localRes.longValue();
    }

    /** Returns current time in millisecond.
     */
    public long getMilliTime() {
        return System.currentTimeMillis();
    }

}
