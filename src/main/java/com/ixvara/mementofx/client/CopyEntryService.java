/*
 * Copies an entry on a background thread, using the field templates currently stored for the
 * entry's library.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.ModelUtils;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Makes an unsaved copy of an entry with the library's current fields, to be edited and saved.
 */
public class CopyEntryService extends Service<Entry> {
    private final Entry entry;

    public CopyEntryService(Entry entry) {
        this.entry = entry;
    }

    @Override
    protected Task<Entry> createTask() {
        return new Task<Entry>() {
            @Override
            protected Entry call() {
                // The field list is read when the task runs, not when the service is created, so
                // each restart sees the library's latest fields.
                return entry.copy(ModelUtils.getFields(entry.getLibUUID()));
            }
        };
    }
}
