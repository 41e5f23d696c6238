/*
 * Keeps each library's entry revisions in memory as a map from entry UUID to revisions, newest
 * first, through the singleton GET. The first getEntryHistory for a library loads and groups all
 * its revisions from the database. refresh drops one library and init drops all, so the next read
 * loads again.
 */
package com.ixvara.mementofx.cache;

import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.mementofx.db.Database;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Each library's entry revisions grouped by entry UUID, newest first, read from the database once
 * and then kept until refreshed.
 */
public enum LibrariesHistoryCache {
    GET;

    /**
     * Maps library UUID to entry UUID to that entry's revisions, newest first.
     */
    private final Map<String, Map<String, List<EntryHistoryModel3>>> cache = new ConcurrentHashMap<>();

    public void init() {
        cache.clear();
    }

    public List<EntryHistoryModel3> getEntryHistory(String libUUID, String entryUUID) {
        // An entry with no revisions gets an immutable empty list.
        return cache.computeIfAbsent(libUUID, this::load).getOrDefault(entryUUID, List.of());
    }

    private Map<String, List<EntryHistoryModel3>> load(String libUUID) {
        // Sorting happens before grouping because groupingBy fills each list in encounter order,
        // which keeps every entry's list newest first.
        return Database.DB.getLibraryHistory(libUUID).values().stream()
                .sorted(Comparator.comparingLong((EntryHistoryModel3 h) -> h.time).reversed())
                .collect(Collectors.groupingBy(h -> h.entryId));
    }

    public void refresh(String libUUID) {
        cache.remove(libUUID);
    }
}
