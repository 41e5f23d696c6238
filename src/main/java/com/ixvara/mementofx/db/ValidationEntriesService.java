/*
 * Runs the library's uniqueness checks over a list of entries on a background thread. createTask
 * copies the list, then the task asks LoadEntriesService for entries with repeated titles, when
 * the library demands unique names, and for repeated values of every unique field, and returns all
 * findings in one list. Each start or restart builds a new task and so takes a new copy.
 */
package com.ixvara.mementofx.db;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Finds the entries of the shown list that break the library's uniqueness rules (unique names,
 * unique fields), in the background.
 */
public class ValidationEntriesService extends Service<List<LoadEntriesService.NonUniqueField>> {
    private final LocalLibrary library;
    /**
     * Owned by the caller and read only when a task is created.
     */
    private final List<Entry> entries;

    public ValidationEntriesService(LocalLibrary library, List<Entry> entries) {
        this.library = library;
        this.entries = entries;
    }

    @Override
    protected Task<List<LoadEntriesService.NonUniqueField>> createTask() {
        // The list is copied on the FX thread, where it changes.
        List<Entry> snapshot = new ArrayList<>(entries);
        return new Task<>() {
            @Override
            protected List<LoadEntriesService.NonUniqueField> call() {
                List<LoadEntriesService.NonUniqueField> result = new ArrayList<>();
                // Title checks run only when the library option is on and use an access manager
                // for this library.
                if (library.getOptions().mUniqueNames) {
                    result.addAll(LoadEntriesService.searchNonUniqueTitles(snapshot, new LibraryAccessManager(library)));
                }
                // Field templates are read for the library on each run, so the current unique
                // flags apply.
                for (FieldTemplate t : ModelUtils.getFields(library.getUuid())) {
                    if (t.isUnique()) {
                        result.addAll(LoadEntriesService.searchNonUniqueValues(snapshot, t));
                    }
                }
                return result;
            }
        };
    }
}
