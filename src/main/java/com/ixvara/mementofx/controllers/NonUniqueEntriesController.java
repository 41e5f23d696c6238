/*
 * Shows the values that several entries share in fields meant to be unique. Callers fill the list
 * returned by getNonUniqueFields. The pane's visibility is bound to that list being non-empty, so
 * the pane appears and disappears by itself.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.resources.CommonStrings;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

/**
 * The warning pane of a library listing the values of unique fields that several entries share
 * (view non_unique_entries.fxml). The pane shows only while there are such values.
 */
public class NonUniqueEntriesController {
    @FXML public ListView<LoadEntriesService.NonUniqueField> nonUniqueList;

    private final ObservableList<LoadEntriesService.NonUniqueField> nonUniqueFields = FXCollections.observableArrayList();

    public void init(VBox pane, String libUUID) {
        pane.visibleProperty().bind(Bindings.isNotEmpty(nonUniqueFields));
        // Binding managed to visible means the hidden pane also takes no layout space.
        pane.managedProperty().bind(pane.visibleProperty());
        nonUniqueList.setItems(nonUniqueFields);
        nonUniqueList.setPrefHeight(80);
        nonUniqueList.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(LoadEntriesService.NonUniqueField item, boolean empty) {
                super.updateItem(item, empty);
                // Each row is the localized pattern filled with the field title, the shared value
                // and how many entries share it.
                setText(empty || item == null ? null : String.format(CommonStrings.getString("non_unique.item"),
                        item.getField().getTitle(), item.getValue(), item.getCount()));
            }
        });
    }

    /**
     * Returns the live list bound to the pane, so adding or clearing items shows or hides the
     * pane.
     */
    public ObservableList<LoadEntriesService.NonUniqueField> getNonUniqueFields() {
        return nonUniqueFields;
    }
}
