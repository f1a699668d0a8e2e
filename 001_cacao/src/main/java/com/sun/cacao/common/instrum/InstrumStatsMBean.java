package com.sun.cacao.common.instrum;

/**
 * Management interface of the statistics of an operation: counts of successful, failed and
 * aborted operations, and durations of the successful ones.
 */
public interface InstrumStatsMBean {

    long getOperationsCount();

    long getFailedOperationsCount();

    long getAbortedOperationsCount();

    long getOperationsDurationTime();

    long getOperationsAverageDurationTime();

    long getOperationsMinDurationTime();

    long getOperationsMaxDurationTime();

    void resetStats();
}
