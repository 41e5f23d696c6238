/*
 * Shows one entry read-only through an EntryLayoutBuilder. When a ChangeEntryEvent arrives for the
 * same entry UUID, the stored entry is replaced and the layout is redrawn. Edit therefore always
 * opens the latest received version.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

/**
 * The read-only entry window (view view_entry_stage.fxml); it is rebuilt when the entry is saved.
 */
public class ViewEntryStageController {
    @FXML public AnchorPane entryContainer;

    private LocalLibrary library;
    private Entry entry;
    private EntryLayoutBuilder layoutBuilder;

    public void init(LocalLibrary library, Entry entry, EntryLayoutBuilder layoutBuilder) {
        this.library = library;
        this.entry = entry;
        this.layoutBuilder = layoutBuilder;
        layoutBuilder.showEntry(entryContainer, entry);
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent event) {
        // Compares UUIDs, not objects, so a changed copy of the shown entry still matches.
        if (event.getEntry().getUUID().equals(entry.getUUID())) {
            entry = event.getEntry();
            // The redraw is queued onto the FX application thread.
            Platform.runLater(() -> layoutBuilder.showEntry(entryContainer, entry));
        }
    }

    public void onEdit(ActionEvent actionEvent) {
        // Opens the entry most recently received, not necessarily the one passed to init.
        MementoApp.app.openEditEntry(library, entry);
    }

    public void onClose(ActionEvent actionEvent) {
        ((Stage) entryContainer.getScene().getWindow()).close();
    }
}
