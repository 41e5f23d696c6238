/*
 * Holds the revert button. init() ties its enablement to the edit right, and the library view
 * supplies the revert action through setRevertCallback().
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

/**
 * The toolbar shown over a revision of an entry (view entry_revision_toolbar.fxml); revert writes
 * the revision back to the entry.
 */
public class EntryRevisionToolbarController {
    @FXML public Button revertButton;

    public void init(LibraryAccessManager accessManager) {
        // Without the edit right the button stays disabled; no other condition is bound here.
        revertButton.disableProperty().bind(accessManager.canEdit().not());
    }

    public void setRevertCallback(EventHandler<ActionEvent> callback) {
        revertButton.setOnAction(callback);
    }
}
