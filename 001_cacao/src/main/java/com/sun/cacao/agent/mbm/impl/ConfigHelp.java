package com.sun.cacao.agent.mbm.impl;

import com.sun.cacao.agent.caching.ReferenceCache;
import com.sun.cacao.agent.mbm.VirtualMBeanManager;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Reads a VirtualMBeanManager's configuration map (which may be null).
 */
public class ConfigHelp {

    /**
     * @return the Logger under {@link VirtualMBeanManager#LOGGER}, else the
     * logger of that name
     */
    public static Logger getLogger(Map configuration, String loggerName) {
        Object logger = (configuration == null) ? null :
            configuration.get(VirtualMBeanManager.LOGGER);
        return (logger instanceof Logger) ? (Logger) logger :
            Logger.getLogger(loggerName);
    }

    /**
     * @return the cache under {@link VirtualMBeanManager#CACHE_INSTANCE},
     * else a new one of the size under
     * {@link VirtualMBeanManager#CACHE_SIZE} (a number or its text), else of
     * <code>defaultSize</code>
     */
    public static ReferenceCache getCache(Map configuration, int defaultSize) {
        if (configuration == null) {
            return new ReferenceCache(defaultSize);
        }
        Object cache = configuration.get(VirtualMBeanManager.CACHE_INSTANCE);
        if (cache instanceof ReferenceCache) {
            return (ReferenceCache) cache;
        }
        Object size = configuration.get(VirtualMBeanManager.CACHE_SIZE);
        return new ReferenceCache(size == null ? defaultSize :
            Integer.parseInt(size.toString().trim()));
    }
}
