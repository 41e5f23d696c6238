/*
 * Adds to or removes from favorites, deletes entries and reverts revisions, wrapping each entry's
 * change in trigger calls that share one scope per entry. The synchronous BEFORE call returns
 * false to skip that entry, and the AFTER call reuses the same scope without blocking. Favorites
 * are a set of entry UUIDs supplied by the caller, and the database is committed once per batch.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Operations on selected entries. Each entry's BEFORE trigger may cancel the operation for that
 * entry; the AFTER trigger runs in the background once it is done.
 */
public class EntryOperationUtils {

    public static void addToFavorites(List<Entry> entries, LocalLibrary library, Set<String> favorites) {
        changeFavorites(entries, library, favorites, TriggerEvents.ADD_FAVORITES, true);
    }

    public static void removeFromFavorites(List<Entry> entries, LocalLibrary library, Set<String> favorites) {
        changeFavorites(entries, library, favorites, TriggerEvents.REMOVE_FAVORITES, false);
    }

    private static void changeFavorites(List<Entry> entries, LocalLibrary library, Set<String> favorites, TriggerEvents event, boolean add) {
        for (Entry e : entries) {
            TriggerScriptScope scope = new TriggerScriptScope(library).setEntry(e);
            // A cancelled entry is skipped without stopping the rest of the batch.
            if (!TriggersManager.INSTANCE.event(event, TriggerMoments.BEFORE_SAVE, scope)) {
                continue;
            }
            if (add) {
                favorites.add(e.getUUID());
            } else {
                favorites.remove(e.getUUID());
            }
            TriggersManager.INSTANCE.eventAsync(event, TriggerMoments.AFTER_SAVE, scope);
        }
        // The commit runs once after the loop, even when every entry was cancelled.
        Database.DB.commit();
    }

    /**
     * Moves the entries to the trash, or, when they are in the trash already, deletes them for
     * good after the user confirms. Returns the entries that were deleted.
     */
    public static List<Entry> delete(List<Entry> entries, LocalLibrary library, boolean fromTrash) {
        // An empty list returns before any confirmation dialog is shown.
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }
        if (fromTrash) {
            Alert alert = UIUtils.createDeleteConfirmationDialog();
            alert.setContentText(String.format(CommonStrings.getString("entries.delete_forever.confirmation"), entries.size()));
            // Closing the dialog gives an empty result, which is treated like Cancel.
            if (alert.showAndWait().orElse(null) != ButtonType.OK) {
                return Collections.emptyList();
            }
        }
        List<Entry> deleted = new ArrayList<>();
        for (Entry e : entries) {
            TriggerScriptScope scope = new TriggerScriptScope(library).setEntry(e);
            if (!TriggersManager.INSTANCE.event(TriggerEvents.DELETE_ENTRY, TriggerMoments.BEFORE_DELETE, scope)) {
                continue;
            }
            e.changeStatus(fromTrash ? 2 : 1);
            // Only entries allowed by their BEFORE trigger are collected and returned.
            deleted.add(e);
            TriggersManager.INSTANCE.eventAsync(TriggerEvents.DELETE_ENTRY, TriggerMoments.AFTER_DELETE, scope);
        }
        if (fromTrash && !deleted.isEmpty()) {
            // The search index is updated only for deletion from the trash; entries moved to the
            // trash stay indexed.
            Search.GET.delete(deleted);
        }
        return deleted;
    }

    /**
     * Writes the revision's values over the current entry and pushes it.
     */
    public static void revert(EntryRevision revision) {
        if (revision == null) {
            return;
        }
        Entry current = revision.getEntry();
        Entry reverted = Entry.createByRevision(revision, current.getLibUUID(), current);
        reverted.persistAndPush();
        LocalLibrary library = Database.DB.libraries().get(current.getLibUUID());
        // Entries from encrypted libraries, or from a library that is not found, are not indexed.
        if (library != null && !library.isEncrypted()) {
            Search.GET.indexAsync(current.getLibUUID(), reverted);
        }
        // The change event is posted in every case, including when indexing was skipped.
        MementoApp.postEvent(new ChangeEntryEvent(reverted, false));
    }
}
