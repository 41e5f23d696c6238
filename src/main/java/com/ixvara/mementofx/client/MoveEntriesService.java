/*
 * Copies a list of entries into a destination library according to a move rule, as a JavaFX
 * Service. The worker task checks create permission on the destination, converts each source entry
 * with the destination's field templates and persists each copy, leaving the copies in
 * movedEntries. On success, on the FX thread, a push of the destination library is started, and
 * the copies are indexed for search unless that library is encrypted.
 */
package com.ixvara.mementofx.client;

import com.ixvara.droidbase.lib.MoveRule;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.search.Search;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class MoveEntriesService  extends Service<List<Entry>> {

    private final MoveRule rule;
    private final List<Entry> sourceEntries;
    /**
     * Written by the worker task and read in succeeded on the FX application thread, hence
     * volatile; it is reset at the start of each run so a restart never indexes copies from an
     * earlier run.
     */
    private volatile List<Entry> movedEntries = Collections.emptyList();

    public MoveEntriesService(MoveRule rule, List<Entry> sourceEntries) {
        this.rule = rule;
        this.sourceEntries = sourceEntries;
    }

    @Override
    protected Task<List<Entry>> createTask() {
        return new Task<List<Entry>>() {
            @Override
            protected List<Entry> call() throws Exception {
                movedEntries = Collections.emptyList();
                LibraryAccessManager accessManager = LibraryAccessManager.get(rule.getDestLibraryUUID());
                if (!accessManager.canCreate().get()) {
                    // Without create permission nothing is converted, yet succeeded still runs,
                    // with movedEntries left empty.
                    return Collections.emptyList();
                }
                Collection<FieldTemplate> fields = ModelUtils.getFields(rule.getDestLibraryUUID());
                // toList is terminal, so peek runs for every source entry and each converted copy
                // is persisted and kept for indexing. The returned list holds the source entries
                // themselves.
                movedEntries = sourceEntries.stream().map(e -> Entry.createByRule(fields, rule, e)).peek(Entry::persist).toList();
                return sourceEntries.stream().toList();
            }
        };
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        LocalLibrary destLibrary = Database.DB.libraries().get(rule.getDestLibraryUUID());

        //start push entries
        PushEntriesService pushEntriesService = new PushEntriesService(destLibrary.getUuid());
        pushEntriesService.start();

        //index entries
        if (destLibrary.isEncrypted() == false) {
            Search.GET.batchIndex(destLibrary.getUuid(), movedEntries);
        }
    }

}
