/*
 * Shows the selected entry's comments by filtering the shared list of all comments. Its history
 * comes from LibrariesHistoryCache and is loaded only while the history tab is selected. Selecting
 * a history row sets currentRevision to an EntryRevision for other views to observe. Clearing that
 * selection, changing the entry or leaving the tab sets it back to null. init() wires all the
 * listeners and must be called once before use.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.cache.LibrariesHistoryCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.ui.CommentsListCell;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;

/**
 * The comments and the revision history of the selected entry (view entry_comments.fxml).
 * Choosing a revision in the history makes it the current revision, which the library view shows.
 */
public class EntryCommentsController {
    @FXML public TitledPane commentsPane;
    @FXML public TabPane tabPane;
    @FXML public Tab historyTab;
    @FXML public ListView<EntryCommentModel3> commentsList;
    @FXML public ListView<EntryHistoryModel3> historyList;
    @FXML SendCommentController sendCommentController;

    /**
     * Null while no revision is chosen; isVisibleRevision() turns that into a boolean for binding.
     */
    private final ObjectProperty<EntryRevision> currentRevision = new SimpleObjectProperty<>();
    private LocalLibrary library;
    private ObservableValue<Entry> selectedEntry;
    private FilteredList<EntryCommentModel3> entryComments;

    public void init(LocalLibrary library, ObservableValue<Entry> selectedEntry, ObservableList<EntryCommentModel3> comments) {
        this.library = library;
        this.selectedEntry = selectedEntry;
        Map<String, UserProfileModel3> profiles = Database.DB.userProfiles();
        // Starts out matching nothing; onEntry() sets the real predicate. The filtered view
        // follows later changes to the shared list.
        entryComments = new FilteredList<>(comments, c -> false);
        commentsList.setItems(entryComments);
        // An author missing from the stored profiles gets a placeholder profile holding only the
        // username, so a cell always has a profile to show.
        commentsList.setCellFactory(l -> new CommentsListCell(u -> profiles.getOrDefault(u, new UserProfileModel3().setUsername(u)), library.getUuid()));
        historyList.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(EntryHistoryModel3 item, boolean empty) {
                super.updateItem(item, empty);
                // Rows read as the date-time in the default locale format, two spaces, then the
                // author.
                setText(empty || item == null ? null : DateFormat.getDateTimeInstance().format(new Date(item.time)) + "  " + item.author);
            }
        });
        historyList.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) ->
                currentRevision.set(nv != null && selectedEntry.getValue() != null ? new EntryRevision(selectedEntry.getValue(), nv) : null));
        historyTab.selectedProperty().addListener((o, ov, nv) -> {
            // Leaving the tab clears the selection, which in turn sets currentRevision to null
            // through the listener above.
            if (nv) updateHistoryIfOpen(); else historyList.getSelectionModel().clearSelection();
        });
        selectedEntry.addListener((o, ov, nv) -> onEntry(nv));
        if (sendCommentController != null) {
            // Skipped when no send-comment controller was injected. Otherwise it gets a property
            // bound to the selected entry.
            sendCommentController.init(selectedEntryProperty(selectedEntry), library.getUuid());
        }
        // Applies the entry already selected, since the listener fires only on changes.
        onEntry(selectedEntry.getValue());
    }

    /**
     * Wraps any observable in a property bound to it, giving the type that the send-comment
     * controller's init takes.
     */
    private static ReadOnlyObjectProperty<Entry> selectedEntryProperty(ObservableValue<Entry> value) {
        SimpleObjectProperty<Entry> p = new SimpleObjectProperty<>();
        p.bind(value);
        return p;
    }

    private void onEntry(Entry entry) {
        historyList.getSelectionModel().clearSelection();
        // The entry is captured, so comments added later for that entry also pass; a null entry
        // matches nothing.
        entryComments.setPredicate(c -> entry != null && entry.getUUID().equals(c.entryId));
        updateHistoryIfOpen();
    }

    /** Reloads the selected entry's history while the history tab is shown. */
    public void updateHistoryIfOpen() {
        if (!historyTab.isSelected()) return;
        Entry entry = selectedEntry.getValue();
        // The cache is refreshed on every call. The history is therefore reloaded each time the
        // tab opens, or the entry changes while the tab is open.
        LibrariesHistoryCache.GET.refresh(library.getUuid());
        historyList.getItems().setAll(entry != null ? LibrariesHistoryCache.GET.getEntryHistory(library.getUuid(), entry.getUUID()) : List.of());
    }

    public ObjectProperty<EntryRevision> currentRevision() {
        return currentRevision;
    }

    public BooleanBinding isVisibleRevision() {
        return currentRevision.isNotNull();
    }
}
