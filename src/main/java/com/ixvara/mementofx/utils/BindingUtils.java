/*
 * JavaFX binding helpers: move-up and move-down buttons tied to a list view's selection, and a
 * constant boolean binding.
 */
package com.ixvara.mementofx.utils;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;

public class BindingUtils {
    /**
     * The buttons move the selected item one place up or down, and are disabled where it cannot
     * move.
     */
    public static <T> void bindingMoveButtonsToList(Button up, Button down, ListView<T> list) {
        var selectedIndex = list.getSelectionModel().selectedIndexProperty();
        // An index below 1 covers both the first item and no selection (-1).
        up.disableProperty().bind(selectedIndex.lessThan(1));
        down.disableProperty().bind(Bindings.createBooleanBinding(
                () -> selectedIndex.get() < 0 || selectedIndex.get() >= list.getItems().size() - 1,
                selectedIndex, list.getItems()));
        up.setOnAction(e -> move(list, -1));
        down.setOnAction(e -> move(list, 1));
    }

    private static <T> void move(ListView<T> list, int delta) {
        int index = list.getSelectionModel().getSelectedIndex();
        int target = index + delta;
        if (index < 0 || target < 0 || target >= list.getItems().size()) {
            return;
        }
        // Removing and re-inserting the item disturbs the selection, so it is reset to the moved
        // item; an item at index 2 moved up ends at index 1 and stays selected.
        T item = list.getItems().remove(index);
        list.getItems().add(target, item);
        list.getSelectionModel().clearAndSelect(target);
    }

    public static BooleanBinding createConstantBooleanBinding(boolean value) {
        return Bindings.createBooleanBinding(() -> value);
    }
}
