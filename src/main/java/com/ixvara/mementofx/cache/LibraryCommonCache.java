/*
 * Holds one Guava cache per library, created on first get and removed and emptied by clear. A null
 * library shares the cache under the "" key.
 */
package com.ixvara.mementofx.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cache per library for objects derived from its structure (such as parsed field options);
 * cleared when the structure changes.
 */
public enum LibraryCommonCache {
    GET;

    private final Map<String, Cache<String, Object>> caches = new ConcurrentHashMap<>();

    /** Templates of no library (SQL result columns) share the cache under "". */
    public Cache<String, Object> get(String libUUID) {
        // A null UUID maps to "". Each cache is built with no size limit or expiry, so it grows
        // until clear is called.
        return caches.computeIfAbsent(libUUID != null ? libUUID : "", k -> CacheBuilder.newBuilder().build());
    }

    public void clear(String libUUID) {
        // The cache is removed before it is invalidated, so a later get builds a fresh one. Code
        // still holding the old reference sees it emptied.
        Cache<String, Object> cache = caches.remove(libUUID);
        if (cache != null) {
            cache.invalidateAll();
        }
    }
}
