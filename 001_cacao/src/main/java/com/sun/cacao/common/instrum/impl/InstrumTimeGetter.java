package com.sun.cacao.common.instrum.impl;

/**
 * Source of the instrumentation timestamps.
 */
public interface InstrumTimeGetter {

    long getNanoTime();

    long getMilliTime();
}
