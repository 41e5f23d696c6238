/*
 * Carries one changed entry to listeners, together with whether it was just created. The two
 * optional values are set after construction through chained setters, which return the same event.
 * applyToListView lets a receiver swap the changed entry into a JavaFX list in place instead of
 * reloading the list.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.control.ListView;

public class ChangeEntryEvent {
    private final Entry entry;
    private final boolean newEntry;
    private boolean onlyRefreshList;
    /**
     * Stays null unless setChangeField is called, so receivers must handle an event that names no
     * field.
     */
    private FieldTemplate changeField;

    public ChangeEntryEvent(Entry entry, boolean newEntry) {
        this.entry = entry;
        this.newEntry = newEntry;
    }

    public Entry getEntry() {
        return entry;
    }

    public boolean isNewEntry() {
        return newEntry;
    }

    public boolean isOnlyRefreshList() {
        return onlyRefreshList;
    }

    public ChangeEntryEvent setOnlyRefreshList(boolean onlyRefreshList) {
        this.onlyRefreshList = onlyRefreshList;
        return this;
    }

    public FieldTemplate getChangeField() {
        return changeField;
    }

    public ChangeEntryEvent setChangeField(FieldTemplate changeField) {
        this.changeField = changeField;
        return this;
    }

    /**
     * Puts the changed entry in place of the list item with the same UUID.
     */
    public void applyToListView(ListView<Entry> listView) {
        if (listView == null) {
            return;
        }
        var items = listView.getItems();
        for (int i = 0; i < items.size(); i++) {
            // Items are matched by UUID rather than by identity, so a fresh copy of the entry
            // replaces the stale one. Every matching item is replaced, not just the first, and
            // null items are skipped.
            if (items.get(i) != null && entry.getUUID().equals(items.get(i).getUUID())) {
                items.set(i, entry);
            }
        }
    }
}
