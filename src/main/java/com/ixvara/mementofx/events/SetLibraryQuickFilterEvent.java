/*
 * Pairs a LibraryFilter with a library UUID. The constructor takes the filter first and the UUID
 * second, and both values are final.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.LibraryFilter;

public class SetLibraryQuickFilterEvent {
    private final LibraryFilter filter;
    private final String libUUID;

    public SetLibraryQuickFilterEvent(LibraryFilter filter, String libUUID) {
        this.filter = filter;
        this.libUUID = libUUID;
    }

    public LibraryFilter getFilter() {
        return filter;
    }

    public String getLibUUID() {
        return libUUID;
    }
}
