/*
 * Lets the user reorder and delete a list of titled items. init copies the given items into the
 * ListView, selects the first one and binds the move and delete buttons to the selection. getItems
 * returns the view's own live list, which holds the edited order.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.utils.BindingUtils;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

public class SortItemsDialogController<T extends ITitledObject> {
    public Button deleteEntryButton;
    public Button upEntryButton, downEntryButton;
    public ListView<T> itemsList;

    public void init(List<T> items) {
        itemsList.getItems().addAll(items);
        itemsList.getSelectionModel().selectFirst(); //иначе кнопки не будут активны пока не выбрать
        itemsList.setCellFactory(param -> new ItemListCell<>());
        BindingUtils.bindingMoveButtonsToList(upEntryButton, downEntryButton, itemsList);
        deleteEntryButton.disableProperty().bind(itemsList.getSelectionModel().selectedItemProperty().isNull());
    }

    /**
     * Removes the selected item; the delete button is disabled while nothing is selected.
     */
    public void onDeleteEntryButton(ActionEvent actionEvent) {
        T selectedItem = itemsList.getSelectionModel().getSelectedItem();
        itemsList.getItems().remove(selectedItem);
    }

    public List<T> getItems() {
        return itemsList.getItems();
    }

    /**
     * Shows each item's title and clears the text of empty cells so reused cells do not keep stale
     * titles.
     */
    private static class ItemListCell<T extends ITitledObject> extends ListCell<T> {
        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (item == null || empty) {
                setText(null);
            } else {
                setText(item.getTitle());
            }
        }
    }


}
