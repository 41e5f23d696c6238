/*
 * Pairs a current entry with one history record and reads field values out of that record. The
 * current entry's fields supply each template's field number for the lookup.
 */
package com.ixvara.mementofx.history;

import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * A saved revision of an entry, read against the entry as it is now.
 */
public class EntryRevision {
    private final Entry entry;
    private final EntryHistoryModel3 history;

    public EntryRevision(Entry entry, EntryHistoryModel3 history) {
        this.entry = entry;
        this.history = history;
    }

    /**
     * The current entry.
     */
    public Entry getEntry() {
        return entry;
    }

    /**
     * The field's value in this revision, or null when the revision holds none for it.
     */
    public EntryField findField(String templateUUID) {
        EntryField current = entry.getField(templateUUID);
        // If the current entry lacks the field, there is no number to look up. A record without
        // entry data holds no values.
        if (current == null || history.entry == null) {
            return null;
        }
        FieldValueModel3 value = history.entry.getFieldByNumber(current.getNumber());
        // The old value is wrapped with the template as it is now, not as it was then.
        return value != null ? EntryField.create(current.getTemplate(), value) : null;
    }
}
