/*
 * Runs Task objects on named worker threads that share one FIFO waiting queue. addTask appends a
 * task and wakes the workers; each TaskExecutor scans the queue in order and takes the first task
 * whose group and ObjectName pair no other executor currently owns, so two tasks for the same
 * MBean in the same group never run at once. A task runs only if its status is WAITING, and
 * afterwards a RefreshAttributesTask returns to SCHEDULED while any other task becomes TERMINATED.
 * The waitingQueue monitor guards the queue and the ownership map, and the executors monitor
 * guards size and activation.
 */
package com.sun.cacao.cached.impl.server;

import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Gauge;
import com.sun.cacao.common.instrum.Statistics;
import com.sun.cacao.common.instrum.Watermark;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

/**
 * Pool of executor threads. Tracks service time for attribute
 * initialization tasks, service time for attribute refresh tasks, service
 * time for other tasks and max queue-size.
 */
public class TaskPool {
    private static Logger logger = Logger.getLogger(
        TaskPool.class.getPackage().getName());
    
    private static final String LOG_CLASS = TaskPool.class.getName();
    
    /**
     * Base for thread names and log messages; it falls back to CacheManagerTaskExecutor when no
     * name is given.
     */
    private final String poolName;
    private boolean activated = false;
    /**
     * The target number of executors. It is only ever raised, by setPoolSize, and activate tops up
     * threads to this count.
     */
    private int size = 0;
    /**
     * The same list object is shared with every TaskExecutor and also serves as the lock for
     * groupToActiveObjects.
     */
    private List waitingQueue = null;
    private final List executors;
    /**
     * Maps a group, which may be null since HashMap accepts null keys, to the set of ObjectNames
     * an executor is running right now.
     */
    private Map groupToActiveObjects = null;
    
    private Counter tasksNumber; 
    private Watermark maxNumberOfPendingTask;
   
    private Gauge initTaskServiceTime;
    private Gauge refreshTaskServiceTime;
    private Gauge otherTaskServiceTime;
        
    public TaskPool(int size) {
        this(size, null);
    }
    
    public TaskPool(int size, String name)  {
        this.size = size;
        this.poolName = name != null ? name : "CacheManagerTaskExecutor";
        this.waitingQueue = new LinkedList();
        this.groupToActiveObjects = new HashMap();
        this.executors = new LinkedList();
        Statistics ins = Statistics.getInstance();
        String id = "";
        // Builds the metric prefix from at most the last 20 characters of the name plus a dot.
        // "MyPool" gives "MyPool.cached.server.taskpool.initTaskTime"; a 25-character name drops
        // its first 5 characters. A null name gives an empty prefix even though threads still get
        // the default base name.
        if (name != null) {
            if (name.length() > 20 ) {
                id = name.substring(name.length() - 20, name.length()) + ".";
            } else {
                id = name + ".";
            }
        }
        initTaskServiceTime = 
            ins.createGauge(id + "cached.server.taskpool.initTaskTime");
        refreshTaskServiceTime = 
            ins.createGauge(id + "cached.server.taskpool.refreshTaskTime");
        otherTaskServiceTime = 
            ins.createGauge(id + "cached.server.taskpool.taskTime");
        maxNumberOfPendingTask = 
            ins.createHighWatermark(
                id + "cached.server.taskpool" + ".maxNumberOfPendingTask");
        tasksNumber = 
            ins.createCounter(id + "cached.server.taskpool.createdtasks", true);
    }
    
    public int getWaitingQueueSize() {
        return waitingQueue.size();
    }
    
    public int getPoolSize() {
        return size;
    }
    
    /**
     * Growing from size 2 to 5 creates 3 executors, which start at once only if the pool is
     * already activated; otherwise activate starts them. A smaller count leaves size and threads
     * untouched.
     */
    public void setPoolSize(int count) {
        synchronized (executors) {
            if (count == size) {
                return;
            } else if (count > size) {
                for (int i = 0; i < count - size; i++) {
                    TaskExecutor t = new TaskExecutor(poolName, waitingQueue,
                        groupToActiveObjects);
                    executors.add(t);
                    if (activated) {
			t.start();
		    }
                }
            } else if (count < size) {
                // shrinking the pool is not supported
                return;
            }
            size = count;
            
            logger.logp(Level.FINEST, LOG_CLASS, "setPoolSize",
                "TaskPool size of {0}  is now {1}",
                new Object[] { poolName, new Integer(size) });
        }
    }
    
    public void activate() {
        synchronized (executors) {
            if (!activated) {
                logger.logp(Level.FINEST, LOG_CLASS, "<init>",
                    "creating TaskPool {0} with {1} thread executors",
                    new Object[] { poolName, new Integer(size) });
                // Starting at executors.size() avoids duplicating executors that setPoolSize
                // created before activation. After terminate has emptied the list, a later
                // activate builds size fresh threads.
                for (int i = executors.size(); i < size; i++) {
                    TaskExecutor t = new TaskExecutor(poolName, waitingQueue,
                        groupToActiveObjects);
                    executors.add(t);
                }
                
                // Start the threads when all are added
                for (Iterator i = executors.iterator(); i.hasNext(); ) {
                    ((TaskExecutor) i.next()).start();
                }
            }
            activated = true;
            logger.logp(Level.FINEST, LOG_CLASS, "activate",
                    "TaskPool {0} is now activated",
                    new Object[] { poolName });
        }
    }
    
    public boolean isActive() {
        return activated;
    }
    
    /**
     * Locks waitingQueue, then executors. Queued tasks are dropped without any status change,
     * unlike in clearTasks. The notifyAll wakes idle executors so they recheck their active flag
     * and exit; an executor that is running a task exits after that task completes.
     */
    public void terminate() {
        synchronized (waitingQueue) {
            waitingQueue.clear();
            groupToActiveObjects.clear();
            synchronized (executors) {
                while (!executors.isEmpty()) {
                    TaskExecutor t = (TaskExecutor) executors.remove(0);
                    t.terminate();
                }
                activated = false;
            }
            waitingQueue.notifyAll();
            logger.logp(Level.FINEST, LOG_CLASS, "terminate",
                    "TaskPool {0} is now terminated",
                    new Object[] { poolName });
        }
    }
    
    /**
     * Only queued tasks are affected; running ones are not. The == test makes a null group match
     * tasks whose group is null. Each removed task is set to TERMINATED and notified, so threads
     * waiting on its monitor wake.
     */
    public void clearTasks(String group) {
        int count = 0;
        synchronized (waitingQueue) {
            for (Iterator i = waitingQueue.iterator(); i.hasNext(); ) {
                Task task = (Task)i.next();
                String taskGroup = getTaskGroup(task);
                if (group == taskGroup || 
                    (group != null && group.equals(taskGroup))) {
                    
                    i.remove();
                    synchronized (task) {
                        task.setStatus(Task.TERMINATED);
                        task.notifyAll();
                        count++;
                    }
                }
            }
        }
        if (count > 0) {
            logger.fine("Cleared " + count + " tasks from pool" + poolName);
        }
    }
    
    /**
     * Does not change the task's status. ScheduledTask calls this while holding the task's lock
     * and sets WAITING afterwards, so an executor that picks the task up first blocks on that lock
     * until WAITING is set. The watermark sees the queue length after the append.
     */
    public void addTask(Task task) {
        synchronized (waitingQueue) {
            waitingQueue.add(task);
            if (logger.isLoggable(Level.FINEST)) {
                String info = task.toString();
		if (task.getObjectName() != null)
                    info = info + " : " +  task.getObjectName().getCanonicalName();
		logger.logp(Level.FINEST, LOG_CLASS, "addTask",
                    "Added task {0} to {1}",
                    new Object[] { info, poolName });
            }
            tasksNumber.incrementValue(); 
            maxNumberOfPendingTask.updateValue(waitingQueue.size());
            waitingQueue.notifyAll();
        }
    }
    
    /**
     * A Task class built against a Task interface without getGroup throws NoSuchMethodError at the
     * call; it is treated as the null group.
     */
    private static String getTaskGroup(Task task) {
        try {
            return task.getGroup();
        }
        catch (NoSuchMethodError e) {
            return null;
        }
    }
    
    /**
     * Static and shared by all pools, so thread numbers keep rising across pools: a first pool
     * gets -0 and -1, and the next pool starts at -2.
     */
    private static int TaskExecutor_id = 0;
    
    /**
     * Worker thread that loops between taking a task from the shared queue and running it until
     * terminate clears its flag.
     */
    private class TaskExecutor extends Thread {
        private final List waitingQueue;
        private Map groupToActiveObjects = null;
        private boolean active = true;
        
        public TaskExecutor(String baseName, List waitingQueue,
                            Map groupToActiveObjects) {
            super(baseName + "-" + TaskExecutor_id++);
            this.waitingQueue = waitingQueue;
            this.groupToActiveObjects = groupToActiveObjects;
        }
        
        public void terminate() {
            active = false;
        }
        
        /**
         * Called only while the waitingQueue lock is held. A null ObjectName is never owned, so
         * tasks without one can run in parallel.
         */
        boolean isActiveObject(String group, ObjectName on) {
            if (on == null) {
                return false;
            }
            
            Set activeObjects = (Set)groupToActiveObjects.get(group);
            if (activeObjects == null) {
                return false;
            }
            
            return activeObjects.contains(on);
        }
        
        void setActiveObject(String group, ObjectName on) {
            if (on == null) {
                return;
            }
            
            Set activeObjects = (Set)groupToActiveObjects.get(group);
            if (activeObjects == null) {
                activeObjects = new HashSet();
                groupToActiveObjects.put(group, activeObjects);
            }
            activeObjects.add(on);
        }
        
        /**
         * Drops a group's set once it is empty so the map keeps only groups with running work.
         */
        void clearActiveObject(String group, ObjectName on) {
            if (on == null) {
                return;
            }
            
            Set activeObjects = (Set)groupToActiveObjects.get(group);
            if (activeObjects == null) {
                return;
            }
            activeObjects.remove(on);
            if (activeObjects.isEmpty()) {
                groupToActiveObjects.remove(group);
            }
        }
        
        public void run() {
            while (active) {
                Task task = null;
                ObjectName on = null;
                String group = null;
                
                // Find a task to execute.
                synchronized (waitingQueue) {
                    if (waitingQueue.size() != 0) {
                        // Tasks whose object is owned are skipped but kept in place. With queue
                        // [T1 on A, T2 on A, T3 on B] and A owned, T3 is taken and T1 and T2 keep
                        // their order.
                        for (Iterator i = waitingQueue.iterator(); i.hasNext(); ) {
                            task = (Task)i.next();
                            on = task.getObjectName();
                            group = getTaskGroup(task);
                            
                            if (isActiveObject(group, on)) {
                                task = null;
                                on = null;
                                continue;
                            }
                            
                            // The loop breaks right after this removal, so the iterator is never
                            // used after the list changes and cannot throw
                            // ConcurrentModificationException.
                            waitingQueue.remove(task);
                            if (on != null) {
                                setActiveObject(group, on);
                                
                                logger.logp(Level.FINEST, LOG_CLASS,
                                    "TaskExecutor.run",
                                    "thread {0}: taking ownership of ObjectName {1}",
                                    new Object[] { getName(), on });
                            }
                            break;
                        }
                    }
                    // Waits without a timeout until addTask or terminate notifies, and interrupts
                    // are ignored. A task skipped for ownership is found again by the executor
                    // that later releases that ObjectName, because it rescans on its next loop.
                    if (task == null) { // nothing to execute; wait
                        try {
                            waitingQueue.wait();
                        } catch (InterruptedException e) { }
                    }
                }
                
                // execute the task
		if (task != null) {
                    // A task that is no longer WAITING, such as one set to TERMINATED by
                    // clearTasks, is dropped without running, but its ObjectName ownership is
                    // still released below.
                    boolean execute = false;
                    try {
                        synchronized (task) {
                            if (task.getStatus() == Task.WAITING) {
                                task.setStatus(Task.RUNNING);
                                execute = true;
                            }
                        }
                        
                        if (execute) {
                            long startTime = System.currentTimeMillis();
                            task.execute();
                            long duration = System.currentTimeMillis() - startTime;
                            if (task instanceof InitAttributesTask) {
                                initTaskServiceTime.addSample(duration);
                            } else if (task instanceof RefreshAttributesTask) {
                                refreshTaskServiceTime.addSample(duration);
                            } else {
                                otherTaskServiceTime.addSample(duration);
                            }
                        }
                    } catch (RuntimeException e) {
                        logger.logp(Level.WARNING, LOG_CLASS,
                            "TaskExecutor.run",
                            "thread " + getName() + ": task execution failed", e);
                    } finally {
                        if (execute) {
                            synchronized (task) {
                                // If execute moved the status away from RUNNING, that value is
                                // kept; only a task still RUNNING gets its final status here.
                                if (task.getStatus() == Task.RUNNING) {
                                    if (task instanceof InitAttributesTask) {
                                        task.setStatus(Task.TERMINATED);
                                    } else if (task instanceof RefreshAttributesTask) {
                                        // Returning a RefreshAttributesTask to SCHEDULED lets its
                                        // ScheduledTask queue it again on the next timer firing.
                                        task.setStatus(Task.SCHEDULED);
                                    } else {
                                        task.setStatus(Task.TERMINATED);
                                    }
                                }
                                task.notifyAll();
                            }
                        }
                        if (on != null) {
                            // The ownership map is guarded by the waitingQueue lock, the same lock
                            // the scanning executors hold.
                            synchronized (waitingQueue) {
                                clearActiveObject(group, on);
                            }
                            
                            logger.logp(Level.FINEST, LOG_CLASS,
                                "TaskExecutor.run",
                                "thread {0}: releasing ownership of ObjectName {1}",
                                new Object[] { getName(), on });
                        }
                    }
                }
            }
        }
    }
}
