package com.sun.cacao.common.instrum.impl;

/**
 *  Retrieve timestamp from System.currentTimeMillis().
 */
public class InstrumMilliTimes implements InstrumTimeGetter {
    
    /** Creates a new instance of InstrumMilliTimes */
    public InstrumMilliTimes() {
    }
    
    /** Returns nanosecond time computed from millisecond value.
     */
    public long getNanoTime() {
        // Resolution is only milliseconds. For example 1500 ms gives 1,500,000,000 ns, and calls
        // within the same millisecond return equal values.
        return System.currentTimeMillis() * 1000000;
    }
    
    /** Returns current time in millisecond.
     */
    public long getMilliTime() {
        return System.currentTimeMillis();
    }
    
}
