/*
 * Carries an entry together with two positions, from and to, which describe a move of that entry
 * within an ordering. All three values are fixed at construction.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.Entry;

public class ChangeEntryOrderEvent {
    private final Entry entry;
    private final int from;
    private final int to;

    public ChangeEntryOrderEvent(Entry entry, int from, int to) {
        this.entry = entry;
        this.from = from;
        this.to = to;
    }

    public Entry getEntry() {
        return entry;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }
}
