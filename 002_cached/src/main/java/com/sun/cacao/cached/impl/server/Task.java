package com.sun.cacao.cached.impl.server;

import javax.management.ObjectName;

/**
 * Represents an executable task which is a candidate for the thread pool.
 */
public interface Task {
    // task status
    public static final int UN_SCHEDULED = 0;
    /**
     * The lifecycle as TaskPool and ScheduledTask drive it: SCHEDULED becomes WAITING when the
     * timer queues the task. WAITING becomes RUNNING when an executor takes it. A run ends in
     * TERMINATED, or in SCHEDULED again for refresh tasks.
     */
    public static final int SCHEDULED = 1;
    public static final int WAITING = 2;
    public static final int RUNNING = 3;
    public static final int TERMINATED = 4;
    
    /**
     * Returns the object name from the task associated MBean.
     * @return the object name from the task associated MBean
     *   <code>ObjectName</code>.
     */
    public ObjectName getObjectName();
    
    /**
     * Returns the group of this task (used to group tasks generated on a per
     * instance basis). Can return null. Implementations lacking this method
     * are considered part of the null group.
     * @return the group of this task or null
     */
    public String getGroup();
    
    /**
     * Returns status of this task.
     * @return status of this task.
     */
    public int getStatus();
    
    /**
     * Updates the status of this task.
     * @param status the new status value.
     */
    public void setStatus(int status);
    
    /**
     * Returns the scheduled task associated with this task.
     * @return the scheduled task associated with this task.
     */
    public ScheduledTask getScheduledTask();
    
    /**
     * Sets the scheduled task associated with this task.
     * @param scheduledTask the scheduled task.
     */
    public void setScheduledTask(ScheduledTask scheduledTask);
    
    /**
     * Executes this task.
     */
    public void execute();
}
