/*
 * Binds the toolbar's buttons to the selected entry and to the library access rights, so their
 * visibility and enablement follow both without further code. The library view calls init() once
 * and then sets the click callbacks. The script actions menu and the report entries are rebuilt
 * whenever the selected entry changes. The report buttons read reportEntries, a list this class
 * keeps holding just the selected entry, or nothing.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntriesCellBase;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/**
 * The toolbar over the selected entry's card (view entry_action_toolbar.fxml): edit, copy,
 * delete or restore, favourites, reports and the library's entry-card script actions. The library
 * view supplies the other actions.
 */
public class EntryActionToolbarController {
    @FXML public Button editButton, copyButton, deleteButton, restoreButton, addFavoriteButton, removeFavoriteButton, reportButton;
    @FXML public MenuButton reportMenuButton, scriptActionsButton;

    /**
     * Refilled in place rather than replaced, so the list handed to ReportTemplatesStorage stays
     * the same object and holds the current entry.
     */
    private final ObservableList<Entry> reportEntries = FXCollections.observableArrayList();

    /** removeFavoriteVisible: the selected entry is a favourite, so "remove" shows instead of "add". */
    public void init(LocalLibrary library, LibraryAccessManager accessManager, ObservableValue<Entry> selectedEntry,
                     ObservableBooleanValue removeFavoriteVisible) {
        // An entry counts as deleted when its status is non-zero. With no entry selected it counts
        // as not deleted, so edit and copy stay visible.
        BooleanBinding deleted = Bindings.createBooleanBinding(() -> selectedEntry.getValue() != null
                && selectedEntry.getValue().getStatus() != 0, selectedEntry);
        // A deleted entry shows restore in place of edit, copy and the favourite buttons; delete's
        // visibility is not bound, so it always shows.
        editButton.visibleProperty().bind(deleted.not());
        editButton.disableProperty().bind(accessManager.canEdit().not());
        copyButton.visibleProperty().bind(deleted.not());
        copyButton.disableProperty().bind(accessManager.canCreate().not());
        deleteButton.disableProperty().bind(accessManager.canDelete().not());
        restoreButton.visibleProperty().bind(deleted);
        restoreButton.disableProperty().bind(accessManager.canDelete().not());
        // The plain boolean value is wrapped in a binding so it can be combined with and().
        // Add-favourite shows exactly when remove does not and the entry isn't deleted, so at most
        // one of the two ever shows, and neither shows for a deleted entry.
        removeFavoriteButton.visibleProperty().bind(Bindings.createBooleanBinding(removeFavoriteVisible::get, removeFavoriteVisible).and(deleted.not()));
        addFavoriteButton.visibleProperty().bind(removeFavoriteButton.visibleProperty().not().and(deleted.not()));
        for (Button b : new Button[]{editButton, copyButton, deleteButton, restoreButton, addFavoriteButton, removeFavoriteButton, reportButton}) {
            // Binding managed to visible makes a hidden button take no room in the toolbar instead
            // of leaving a gap.
            b.managedProperty().bind(b.visibleProperty());
        }
        reportMenuButton.managedProperty().bind(reportMenuButton.visibleProperty());
        scriptActionsButton.managedProperty().bind(scriptActionsButton.visibleProperty());
        // On each change the report entries and the script actions follow the new entry.
        // optionReportButton() is not called again here, so the report buttons are built only from
        // init or from an outside call.
        selectedEntry.addListener((o, ov, nv) -> {
            reportEntries.setAll(nv != null ? List.of(nv) : List.of());
            optionScriptActions(library, nv);
        });
        // Fills everything for the entry already selected when init runs, since the listener fires
        // only on later changes.
        optionReportButton(library, selectedEntry);
        optionScriptActions(library, selectedEntry.getValue());
    }

    /** The library's actions meant for the entry card whose filter passes the entry, run on it. */
    private void optionScriptActions(LocalLibrary library, Entry entry) {
        // No entry gives no actions, which hides the menu button below.
        List<Trigger> actions = entry == null ? List.of()
                : TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.VIEW_ENTRY_CONTEXT, entry);
        scriptActionsButton.getItems().setAll(actions.stream().map(action -> {
            MenuItem item = new MenuItem(action.getName());
            // Each item captures the entry of this rebuild, so it runs on the entry that was
            // selected when the menu was built.
            item.setOnAction(e -> EntriesCellBase.runAction(library, action, entry));
            return item;
        }).toList());
        // Hidden when there are no actions; since managed follows visible, it then takes no space.
        scriptActionsButton.setVisible(!actions.isEmpty());
    }

    /** Rebuilds the report buttons, which act on the selected entry. */
    public void optionReportButton(LocalLibrary library, ObservableValue<Entry> selectedEntry) {
        // Refills the shared list before handing it over, so the buttons start from the current
        // entry.
        reportEntries.setAll(selectedEntry.getValue() != null ? List.of(selectedEntry.getValue()) : List.of());
        ReportTemplatesStorage.optionMenuButtons(library, reportEntries, reportButton, reportMenuButton);
    }

    /**
     * Each setter replaces any earlier handler; a button with no handler does nothing on click.
     */
    public void setEditCallback(EventHandler<ActionEvent> callback) {
        editButton.setOnAction(callback);
    }

    public void setCopyCallback(EventHandler<ActionEvent> callback) {
        copyButton.setOnAction(callback);
    }

    public void setDeleteCallback(EventHandler<ActionEvent> callback) {
        deleteButton.setOnAction(callback);
    }

    public void setRestoreCallback(EventHandler<ActionEvent> callback) {
        restoreButton.setOnAction(callback);
    }

    public void setAddToFavoriteCallback(EventHandler<ActionEvent> callback) {
        addFavoriteButton.setOnAction(callback);
    }

    public void setRemoveFromFavoriteCallback(EventHandler<ActionEvent> callback) {
        removeFavoriteButton.setOnAction(callback);
    }
}
