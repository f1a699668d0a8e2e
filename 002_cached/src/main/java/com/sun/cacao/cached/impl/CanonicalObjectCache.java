/*
 * Forwards getCanonicalRef to the CanonicalObjectCache of the cached package.
 */
package com.sun.cacao.cached.impl;

public class CanonicalObjectCache {
    public static Object getCanonicalRef(Object obj) {
        return com.sun.cacao.cached.CanonicalObjectCache.getCanonicalRef(obj);
    }
}
