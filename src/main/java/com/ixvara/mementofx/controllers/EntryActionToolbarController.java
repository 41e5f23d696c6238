package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;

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

/**
 * The toolbar over the selected entry's card (view entry_action_toolbar.fxml): edit, copy,
 * delete or restore, favourites and reports. The library view supplies the actions.
 */
public class EntryActionToolbarController {
    @FXML public Button editButton, copyButton, deleteButton, restoreButton, addFavoriteButton, removeFavoriteButton, reportButton;
    @FXML public MenuButton reportMenuButton;

    private final ObservableList<Entry> reportEntries = FXCollections.observableArrayList();

    /** removeFavoriteVisible: the selected entry is a favourite, so "remove" shows instead of "add". */
    public void init(LocalLibrary library, LibraryAccessManager accessManager, ObservableValue<Entry> selectedEntry,
                     ObservableBooleanValue removeFavoriteVisible) {
        BooleanBinding deleted = Bindings.createBooleanBinding(() -> selectedEntry.getValue() != null
                && selectedEntry.getValue().getStatus() != 0, selectedEntry);
        editButton.visibleProperty().bind(deleted.not());
        editButton.disableProperty().bind(accessManager.canEdit().not());
        copyButton.visibleProperty().bind(deleted.not());
        copyButton.disableProperty().bind(accessManager.canCreate().not());
        deleteButton.disableProperty().bind(accessManager.canDelete().not());
        restoreButton.visibleProperty().bind(deleted);
        restoreButton.disableProperty().bind(accessManager.canDelete().not());
        removeFavoriteButton.visibleProperty().bind(Bindings.createBooleanBinding(removeFavoriteVisible::get, removeFavoriteVisible).and(deleted.not()));
        addFavoriteButton.visibleProperty().bind(removeFavoriteButton.visibleProperty().not().and(deleted.not()));
        for (Button b : new Button[]{editButton, copyButton, deleteButton, restoreButton, addFavoriteButton, removeFavoriteButton, reportButton}) {
            b.managedProperty().bind(b.visibleProperty());
        }
        reportMenuButton.managedProperty().bind(reportMenuButton.visibleProperty());
        selectedEntry.addListener((o, ov, nv) -> reportEntries.setAll(nv != null ? List.of(nv) : List.of()));
        optionReportButton(library, selectedEntry);
    }

    /** Rebuilds the report buttons, which act on the selected entry. */
    public void optionReportButton(LocalLibrary library, ObservableValue<Entry> selectedEntry) {
        reportEntries.setAll(selectedEntry.getValue() != null ? List.of(selectedEntry.getValue()) : List.of());
        ReportTemplatesStorage.optionMenuButtons(library, reportEntries, reportButton, reportMenuButton);
    }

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
