/*
 * Pushes a library's pending cloud commits on a background thread and cleans up after the server
 * accepts them. The Task takes a snapshot of the commit map, builds the entries with
 * collectEntries() and pushes them. It then removes the sent commits, refreshes the stored history
 * and queues added files for upload. succeeded() and failed() run on the FX thread and post the
 * outcome; a model version mismatch starts a model pull followed by an entry pull instead of
 * reporting an error.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.PushEntriesCompleteEvent;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Pushes the library's pending entry changes. Each changed entry is sent with its header and the
 * values of the fields its commits name, so the server merges them field by field. Files added to
 * the entries are queued for upload once the push is accepted.
 */
public class PushEntriesService extends Service<MementoPushCommand3.PushResult> {

    private final String libUUID;

    public PushEntriesService(LocalLibrary library) {
        this(library.getUuid());
    }

    public PushEntriesService(String libUUID) {
        this.libUUID = libUUID;
    }

    /** Builds the entries to push from the given commits; commits of entries no longer stored are skipped. */
    public static List<EntryModel3> collectEntries(Map<String, EntryModel3> entries, Iterable<EntryCommitItem> commits) {
        // Keyed by entry UUID in first-seen order, so entries are pushed in the order of their
        // first commit, and the field numbers of several commits merge.
        Map<String, Set<Integer>> changed = new LinkedHashMap<>();
        for (EntryCommitItem c : commits) {
            Set<Integer> fields = changed.computeIfAbsent(c.getEntryUUID(), k -> new HashSet<>());
            // A commit with no field numbers still adds its entry, which is then pushed with no
            // values. Example: (A,[1,2]), (B,null), (A,[3]) gives A→{1,2,3} and B→{}.
            if (c.getFieldNumbers() != null) fields.addAll(Arrays.asList(c.getFieldNumbers()));
        }
        List<EntryModel3> result = new ArrayList<>();
        changed.forEach((uuid, fields) -> {
            EntryModel3 entry = entries.get(uuid);
            // An entry no longer in the map has no model to send, so its commits add nothing.
            if (entry == null) return;
            EntryModel3 push = new EntryModel3(entry);
            // Only values whose field number was committed are added; A, for example, sends fields
            // 1, 2 and 3 and no other field.
            entry.mFieldValues.stream().filter(f -> fields.contains(f.mNumber)).forEach(push.mFieldValues::add);
            result.add(push);
        });
        return result;
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>() {
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                LocalLibrary library = Database.DB.libraries().get(libUUID);
                Map<String, EntryCommitItem> commits = Database.DB.entriesCloudCommits(libUUID);
                // A copy, so the keys removed later are exactly those that were sent.
                Map<String, EntryCommitItem> sending = new LinkedHashMap<>(commits);
                // Returns null when there is nothing to send, and succeeded() treats null as a
                // completed sync.
                if (library == null || sending.isEmpty()) return null;
                MementoApp.postEvent(new LibraryOperationEvent(libUUID, true, CommonStrings.getString("status_syncing_entries")));

                List<EntryModel3> entries = collectEntries(Database.DB.entries(libUUID), sending.values());
                MementoPushCommand3.PushResult result = MementoAPI.GET.push(
                        new MementoPushCommand3.PushAttr(libUUID, library.getModelVersion(), library.getDataVersion()).setEntries(entries));

                // Runs only after push() has returned. If the push throws, the commits stay and
                // the next push sends them again.
                sending.keySet().forEach(commits::remove);
                Database.DB.commit();

                // the saved revisions, the library view shows them once the push completes
                Map<Long, EntryHistoryModel3> history = Database.DB.getLibraryHistory(libUUID);
                // Keyed by id, so a revision fetched again replaces the stored one instead of
                // being added twice.
                MementoAPI.GET.listHistory(libUUID, Database.DB.getLastLibraryHistoryTime(libUUID)).forEach(h -> history.put(h.id, h));
                Database.DB.commit();

                List<FieldValueModel3.LocalFileModel3> files = new ArrayList<>();
                // Only files of the values just pushed are collected, so uploads start after the
                // server has the entries that refer to them.
                entries.forEach(e -> e.mFieldValues.stream().filter(f -> f.mFiles != null).forEach(f -> files.addAll(f.mFiles)));
                if (!files.isEmpty()) CloudFilesManager.GET.needUpload(libUUID, files);
                return result;
            }
        };
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        // Per-entry errors arrive inside a successful reply, so they are checked here rather than
        // in failed().
        if (getValue() != null && !getValue().getEntriesErrors().isEmpty()) {
            LibraryOperationEvent.postHaveSyncUpdateErrors(libUUID, getValue().getEntriesErrors());
        } else {
            LibraryOperationEvent.postSyncComplete(libUUID);
        }
        // Posted in both cases, so listeners hear of every push that completes.
        MementoApp.postEvent(new PushEntriesCompleteEvent(libUUID));
    }

    @Override
    protected void failed() {
        if (getException() instanceof MementoAPI.MementoRequestException mre) {
            LocalLibrary library = Database.DB.libraries().get(libUUID);
            if (mre.isModelNotEqual() && library != null) {
                // the structure changed on the server: pull it, then the entries, which pushes again
                new PullModelService(library, new PullEntriesService(library)).start();
            } else {
                // The message key is built from the code; "storage_full", for example, looks up
                // "sync_error.storage_full".
                LibraryOperationEvent.postSyncError(libUUID, CommonStrings.getString("sync_error." + mre.getErrorMessage()));
            }
        } else {
            // String.valueOf turns a null message into "null" rather than failing.
            LibraryOperationEvent.postSyncError(libUUID, String.valueOf(getException().getMessage()));
        }
    }
}
