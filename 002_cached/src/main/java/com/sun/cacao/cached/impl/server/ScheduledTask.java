/*
 * Timer callback that queues its Task in a TaskPool and marks it WAITING, but only while the task
 * is SCHEDULED, so a task that is already queued or running is never queued twice.
 */
package com.sun.cacao.cached.impl.server;

import java.util.TimerTask;

public class ScheduledTask extends TimerTask {
    
    private Task task = null;
    
    private TaskPool pool = null;
    
    public ScheduledTask(Task task, TaskPool pool) {
        this.task = task;
        this.pool = pool;
    }
    
    public Task getTask() {
        return task;
    }
    
    public void run() {
        synchronized (task) {
            if (task.getStatus() == Task.SCHEDULED) {
                pool.addTask(task);
                task.setStatus(Task.WAITING);
            }
        }
    }
}
