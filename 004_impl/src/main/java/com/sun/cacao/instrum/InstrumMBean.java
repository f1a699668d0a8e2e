package com.sun.cacao.instrum;

/**
 * Management interface of the instrumentation module. Its registration in the
 * com.sun.cacao.instrum domain tells that the instrumentation is running; the statistics
 * themselves are in the statistics MBeans beside it.
 */
public interface InstrumMBean {
}
