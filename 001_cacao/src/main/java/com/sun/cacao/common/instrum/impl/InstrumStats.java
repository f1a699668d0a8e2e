package com.sun.cacao.common.instrum.impl;

import com.sun.cacao.common.instrum.InstrumStatsMBean;

/**
 *  Class implementing statistic for a given operation
 */
public class InstrumStats implements InstrumStatsMBean {
    
    // Synchronization object for all stats values
    private Object synch = null;
    
    // number of successful requests since the last reset
    private long succeedRequest;
    
    // number of failed requests since the last reset
    private long failedRequest;
    
    // number of aborted requests since the last reset
    private long abortedRequest;
    
    // total duration time since the last reset
    private long totalDuration;
    
    // number of total duration overflows since the last reset
    private int  numberOfTotalDurationReset;
    
    // maximum duration time for this request
    private long maxDuration;
    
    // minimum duration time for this request
    private long minDuration;
    
    /** Creates a new instance of InstrumStats */
    public InstrumStats() {
        // synch must exist before any synchronized method runs. resetValues() below is called
        // without it because the object is not yet shared.
        synch = new Object();
        
        resetValues();
    }
    
    /**
     * Reset method values (not synchronized)
     */
    private void resetValues() {
        succeedRequest = 0;
        abortedRequest = 0;
        failedRequest  = 0;
        
        totalDuration  = 0;
        numberOfTotalDurationReset = 0;
        maxDuration    = 0;
        minDuration    = 0;
    }
    
    /**
     * Get the number of successful operations.
     */
    public long getOperationsCount() {
        return succeedRequest;
    }
    
    /**
     * Get the number of failed operations.
     */
    public long getFailedOperationsCount() {
        return failedRequest;
    }
    
    /**
     * Get the number of aborted operations.
     */
    public long getAbortedOperationsCount() {
        return abortedRequest;
    }
    
    /**
     * Get the total duration of the successful operations.
     */
    public long getOperationsDurationTime() {
        return totalDuration;
    }
    
    /**
     * Get the average duration of the successful operations.
     */
    public long getOperationsAverageDurationTime() {
        if (succeedRequest != 0) {
            // Integer division truncates. For example a total of 10 over 3 operations gives 3.
            return (long) (totalDuration / succeedRequest);
        }
        return 0;
    }
    
    /**
     * Get the minimum duration of the successful operations.
     */
    public long getOperationsMinDurationTime() {
        return minDuration;
    }
    
    /**
     * Get the maximum duration of the successful operations.
     */
    public long getOperationsMaxDurationTime() {
        return maxDuration;
    }
    
    /**
     * Reset all stats attributes
     */
    public void resetStats() {
        // While instrumentation is off, reset is ignored too, so values gathered earlier are kept.
        if (!InstrumConfiguration.isInstrumActivated()) return;
        synchronized(synch) {
            resetValues();
        }
    }
    
    /** Update stat times values with the given one.
     */
    public void updateTimes(long duration) {
        if (!InstrumConfiguration.isInstrumActivated()) return ;
        synchronized(synch) {
            // If we don't have any duration we return immediately
            if (duration <= 0 ) {
                return;
            }
            
            // 1st update min/max time
            if (minDuration == 0) {
                minDuration = duration;
            } else {
                if ( duration < minDuration)
                    minDuration = duration;
            }
            
            if (maxDuration == 0) {
                maxDuration = duration;
            } else {
                if (duration > maxDuration )
                    maxDuration = duration;
            }
            
            // Then update duration
            totalDuration += duration;
            // Use overflow detection
            if (totalDuration < 0) {
                // A sum past Long.MAX_VALUE wraps to a negative value. Each wrap is counted here.
                numberOfTotalDurationReset++;
                // Reaccount this new duration
                totalDuration = duration;
            }
        }
    }
    
    /** Increment number of successful operations by one
     */
    public void incrNumberOfOperations() {
        if (!InstrumConfiguration.isInstrumActivated()) return ;
        synchronized(synch) {
            succeedRequest++;
        }
    }
    
    /** Increment number of successful operations by the given amount
     */
    public void incrNumberOfOperations(long n) {
        if (!InstrumConfiguration.isInstrumActivated()) return;
        synchronized(synch) {
            succeedRequest += n;
        }
    }
    
    /** Increment number of failed operations by one
     */
    public void incrNumberOfFailedOperations() {
        if (!InstrumConfiguration.isInstrumActivated()) return ;
        synchronized(synch) {
        failedRequest++;
        }
    }
    
    /** Increment number of failed operations by the given amount
     */
    public void incrNumberOfFailedOperations(long n) {
        if (!InstrumConfiguration.isInstrumActivated()) return ;
        synchronized(synch) {
            failedRequest+=n;
        }
    }
    
    /** Increment number of aborted operations by one
     */
    public void incrNumberOfAbortedOperations() {
        if (!InstrumConfiguration.isInstrumActivated()) return;
        synchronized(synch) {
            abortedRequest++;
        }
    }
    
    /** Increment number of aborted operations by the given amount
     */
    public void incrNumberOfAbortedOperations(long n) {
        if (!InstrumConfiguration.isInstrumActivated()) return;
        synchronized(synch) {
        abortedRequest+=n;
        }
    }
    
    /**
     * Merge the given stats into the current one.
     */
    public void mergeStats(InstrumStats s) {
        if (!InstrumConfiguration.isInstrumActivated()) return;
        synchronized(synch) {
            // Reads the fields of s without taking its lock.
            abortedRequest += s.abortedRequest;
            failedRequest  += s.failedRequest;
            succeedRequest += s.succeedRequest;
            totalDuration  += s.totalDuration;
            numberOfTotalDurationReset += s.numberOfTotalDurationReset;
            // A 0 max in s (no samples) never wins, because recorded durations are positive.
            if (s.maxDuration > maxDuration)
                maxDuration = s.maxDuration;
            
            // 0 means no sample, so the other side's minimum is taken. If both are 0 it stays 0. A
            // 0 minimum in s is skipped below.
            if (minDuration == 0) {
                minDuration = s.minDuration;
            } else {
                if (s.minDuration != 0 && s.minDuration < minDuration ) {
                    minDuration = s.minDuration;
                }
            }
        }
    }
}
