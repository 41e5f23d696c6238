/*
 * Keeps lists of entries keyed by their SQL text in one shared Guava cache, reached through the
 * single constant GET.
 */
package com.ixvara.mementofx.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixvara.mementofx.db.models.Entry;

import java.util.List;
import java.util.concurrent.TimeUnit;

public enum ChatMessageSQLCache {
    GET;

    private final Cache<String, Object> cache;

    /**
     * An item is dropped 30 minutes after its last read or write, and no more than 100 are held,
     * older ones being evicted as new ones arrive.
     */
    ChatMessageSQLCache() {
        this.cache = CacheBuilder.newBuilder()
                .expireAfterAccess(30, TimeUnit.MINUTES)
                .maximumSize(100)
                .build();
    }

    public void put(String sql, List<Entry>  entries) {
        cache.put(sql, entries);
    }

    /**
     * Returns null when the SQL was never stored, has expired or was evicted.
     */
    public List<Entry> get(String sql) {
        return (List<Entry>) cache.getIfPresent(sql);
    }

    public void clear() {
        cache.invalidateAll();
    }
    public void clear(String sql) {
        cache.invalidate(sql);
    }
}
