/*
 * Keeps the per-library templates and entries as a single enum instance, loaded through Guava
 * loading caches keyed by library UUID. The entries loader reads the templates through the
 * templates cache first, so both are filled on the first entries lookup. Neither cache expires on
 * its own; invalidateEntriesCache drops a library's entries so the next lookup reloads them, and
 * prepareEntriesCache starts that load on a background thread.
 */
package com.ixvara.mementofx.db.models;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixvara.mementofx.db.Database;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Per-library caches of field templates and of entries (all but removed ones, status 2), read from
 * the database on first use after each invalidation.
 */
public enum ModelCache {
    INSTANCE;

    /**
     * Holds the values view of the fields map built for the library.
     */
    private final LoadingCache<String, Collection<FieldTemplate>> fieldTemplatesCache = CacheBuilder.newBuilder()
            .build(CacheLoader.from(libUUID -> ModelUtils.getFieldsMap(libUUID).values()));

    private final LoadingCache<String, Map<String, Entry>> entriesCache = CacheBuilder.newBuilder()
            .build(CacheLoader.from(this::loadEntries));

    /**
     * One daemon thread runs preloads one at a time and does not keep the JVM running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "model-cache");
        t.setDaemon(true);
        return t;
    });

    private Map<String, Entry> loadEntries(String libUUID) {
        Collection<FieldTemplate> templates = fieldTemplatesCache.getUnchecked(libUUID);
        // Entries are built with the cached templates; if two share a UUID the later one wins, and
        // the map is concurrent so it can be read from several threads.
        return Database.DB.entries(libUUID).values().stream()
                .filter(e -> e.getStatus() != 2)
                .map(e -> Entry.create(e, templates, libUUID))
                .collect(Collectors.toConcurrentMap(Entry::getUUID, Function.identity(), (a, b) -> b));
    }

    public LoadingCache<String, Collection<FieldTemplate>> getFieldTemplatesCache() {
        return fieldTemplatesCache;
    }

    public LoadingCache<String, Map<String, Entry>> getEntriesCache() {
        return entriesCache;
    }

    public static void invalidateEntriesCache(String libUUID) {
        INSTANCE.entriesCache.invalidate(libUUID);
    }

    /**
     * Loads the library's entries in the background, so a later lookup finds them ready.
     */
    public void prepareEntriesCache(String libUUID) {
        // A lookup that arrives while this load runs waits for it instead of loading again, as
        // Guava loading caches do.
        executor.submit(() -> entriesCache.getUnchecked(libUUID));
    }

    public void stop() {
        // Pending preloads are dropped and later calls to prepareEntriesCache are rejected by the
        // executor.
        executor.shutdownNow();
    }
}
