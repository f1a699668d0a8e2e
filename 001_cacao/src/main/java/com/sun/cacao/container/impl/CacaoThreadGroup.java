package com.sun.cacao.container.impl;

/**
 * Thread group of the container threads: an exception that ends one of its threads goes to
 * UncaughtExceptionHandler.
 */
public class CacaoThreadGroup extends ThreadGroup {

    public CacaoThreadGroup(String name) {
        super(name);
    }

    public void uncaughtException(Thread t, Throwable e) {
        UncaughtExceptionHandler.uncaughtException(t, e);
    }
}
