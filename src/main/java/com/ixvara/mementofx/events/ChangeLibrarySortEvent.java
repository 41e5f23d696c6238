/*
 * Pairs a library UUID with the sort options for that library. Both values are fixed at
 * construction, and the class holds no behavior.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.SortOptions;

public class ChangeLibrarySortEvent {
    private final String libUUID;
    private final SortOptions sortOptions;

    public ChangeLibrarySortEvent(String libUUID, SortOptions sortOptions) {
        this.libUUID = libUUID;
        this.sortOptions = sortOptions;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public SortOptions getSortOptions() {
        return sortOptions;
    }
}
