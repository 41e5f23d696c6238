/*
 * Pairs a display name with an operation that maps a list of entries to a filtered list.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.Entry;

import java.util.List;

/**
 * A named filter over a library's entries.
 */
public interface ILibraryFilter {
    String getName();

    List<Entry> filter(List<Entry> entries);
}
