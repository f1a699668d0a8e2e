package com.sun.cacao.cached.impl.server;

/**
 * Provides remote callback API
 */
public interface ServerCacheCallback 
    extends com.sun.cacao.cached.ServerCacheCallback {
}
