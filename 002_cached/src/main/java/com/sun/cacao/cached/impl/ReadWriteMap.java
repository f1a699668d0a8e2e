/*
 * Wraps a Map so that get runs under the read lock and put under the write lock of a
 * ReentrantReadWriteLock, reached entirely through reflection; every other Map method throws a
 * RuntimeException without touching the backing map. The static block looks up the lock class and
 * its methods once. wrap falls back to Collections.synchronizedMap when building a wrapper throws.
 */
package com.sun.cacao.cached.impl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReadWriteMap implements Map {

    static Logger logger =
        Logger.getLogger(ReadWriteMap.class.getPackage().getName());

    Object readWriteLock;
    Object readLock;
    Object writeLock;

    static Class readWriteLockClass;
    static Method readLockMethod;
    static Method writeLockMethod;
    static Method lockMethod;
    static Method unlockMethod;

    static {
        // Failures are only logged at FINE. If the lock class or its readLock or writeLock method
        // cannot be found, the field stays null, the constructor fails on it, and wrap takes its
        // fallback.
        try {
            readWriteLockClass = Class.forName(
                "java.util.concurrent.locks.ReentrantReadWriteLock");
            readLockMethod = readWriteLockClass.getMethod("readLock");
            readLockMethod.setAccessible(true);
            writeLockMethod = readWriteLockClass.getMethod("writeLock");
            writeLockMethod.setAccessible(true);
            Class lockClass = Class.forName("java.util.concurrent.locks.Lock");
            lockMethod = lockClass.getMethod("lock");
            lockMethod.setAccessible(true);
            unlockMethod = lockClass.getMethod("unlock");
            unlockMethod.setAccessible(true);
        } catch (Exception e) {
            logger.log(
                Level.FINE,
                "Cannot access Java 6 read-write lock, using synchronized maps instead");
        }
    }

    /**
     * Returns the read-write wrapper, or a synchronizedMap around the same map when the
     * constructor throws for any reason.
     */
    public static Map wrap(Map inputMap)  {
	try {
	    return new ReadWriteMap(inputMap);
	} catch (Exception e) {
	    return Collections.synchronizedMap(inputMap);
	}
    }

    /**
     * The backing Map.
     */
    private final Map m;

    /**
     * Creates a read/write mutex-protected wrapper for any map
     * (including Sorted or NavigableMaps).
     *
     * @param m the map to wrap.
     */
    ReadWriteMap(Map m) throws Exception {
	if (m==null)
            throw new NullPointerException();

        this.m = m;
        // Each wrapper owns its own lock, and readLock and writeLock both belong to it, so a write
        // excludes reads and other writes on this wrapper only.
        readWriteLock = readWriteLockClass.newInstance();
        readLock = readLockMethod.invoke(readWriteLock);
        writeLock = writeLockMethod.invoke(readWriteLock);
    }

    public int size() {
        throw new RuntimeException("Not supported in thread safe manner");
    }

    public boolean isEmpty() {
        throw new RuntimeException("Not supported in thread safe manner");
    }

    public boolean containsKey(Object key) {
        throw new RuntimeException("Not supported in thread safe manner");
    }

    public boolean containsValue(Object value) {
        throw new RuntimeException("Not supported in thread safe manner");
    }

    /**
     * Once the lock is taken, the finally block releases it even if the backing map throws. Any
     * exception, including InvocationTargetException from the reflective calls, is rethrown
     * wrapped in a RuntimeException.
     */
    public Object get(Object key) {
	try {
	    try {
		lockMethod.invoke(readLock);
		return m.get(key);
	    } finally {
		unlockMethod.invoke(readLock);
	    }
	} catch (Exception e) {
	    throw new RuntimeException("Unexpected exception", e);
	}
    }

    /**
     * Same pattern as get but with the write lock, so the put runs only while no reader or other
     * writer holds the lock.
     */
    public Object put(Object key, Object value) {
	try {
	    try {
		lockMethod.invoke(writeLock);
		return m.put(key, value);
	    } finally {
		unlockMethod.invoke(writeLock);
	    }
	} catch (Exception e) {
	    throw new RuntimeException("Unexpected exception", e);
	}
    }

    public Object remove(Object key) {
        throw new RuntimeException("Not supported yet");
    }

    public void putAll(Map map) {
        throw new RuntimeException("Not supported yet");
    }

    public void clear() {
        throw new RuntimeException("Not supported yet");
    }

    public Set keySet() {
        throw new RuntimeException("Not supported yet");
    }

    public Set entrySet() {
        throw new RuntimeException("Not supported yet");
    }

    public Collection values() {
        throw new RuntimeException("Not supported yet");
    }

    public boolean equals(Object o) {
        throw new RuntimeException("Not supported yet");
    }

    public int hashCode() {
        throw new RuntimeException("Not supported yet");
    }

    public String toString() {
        throw new RuntimeException("Not supported yet");
    }

    private void writeObject(ObjectOutputStream s) 
        throws IOException
    {
        throw new RuntimeException("Not supported yet");
    }
}
