/*
 * Keeps a list view, its edit controls and a ChoiceItems model in step. setChoiceItems must run
 * first: it stores the model, saver and options, fills the list, and binds button states to the
 * selection and the title field. Each handler changes the ChoiceItem objects in the model, updates
 * the view, then calls save, which passes the model's whole list and the sort checkbox state to
 * the saver.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.utils.ColorUtils;

import java.util.List;
import java.util.function.BiConsumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

/**
 * Edits the item list of a choice field (view choice_items_list.fxml). Every change is handed to
 * the saver with the items and the sort flag.
 */
public class ChoiceItemsListController {
    @FXML public ListView<ChoiceFieldControllerBase.ChoiceItem> itemsList;
    @FXML public TextField itemTitle;
    @FXML public Button addButton, renameButton, deleteButton;
    @FXML public CheckBox sortCheck, defaultCheck;
    @FXML public ColorPicker colorPicker;

    /** multipleDefaults: several items may be the default; color / defaults: those editors are shown. */
    public record ChoiceItemsListOptions(boolean multipleDefaults, boolean color, boolean defaults) {}

    private ChoiceFieldControllerBase.ChoiceItems items;
    private BiConsumer<List<ChoiceFieldControllerBase.ChoiceItem>, Boolean> saver;
    private ChoiceItemsListOptions options;

    public void setChoiceItems(ChoiceFieldControllerBase.ChoiceItems items, BiConsumer<List<ChoiceFieldControllerBase.ChoiceItem>, Boolean> saver,
                               ChoiceItemsListOptions options) {
        this.items = items;
        this.saver = saver;
        this.options = options;
        // The view gets the same ChoiceItem objects as the model, so editing an item through the
        // view changes the model's entry directly.
        itemsList.getItems().setAll(items.list());
        itemsList.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {
                super.updateItem(item, empty);
                // An asterisk after the title marks a default item, e.g. a default titled Red
                // shows as Red *.
                setText(empty || item == null ? null : item.title + (item.defaultValue ? " *" : ""));
            }
        });
        sortCheck.setSelected(items.isSort());
        // The listener is added after the initial setSelected, so loading the sort flag does not
        // trigger a save.
        sortCheck.selectedProperty().addListener((o, ov, nv) -> save());
        colorPicker.setVisible(options.color());
        defaultCheck.setVisible(options.defaults());
        var selected = itemsList.getSelectionModel().selectedItemProperty();
        // Rename needs both a selection and a non-empty title, Delete only a selection and Add
        // only a title, so the handlers never see a null selection or an empty title field.
        renameButton.disableProperty().bind(selected.isNull().or(itemTitle.textProperty().isEmpty()));
        deleteButton.disableProperty().bind(selected.isNull());
        addButton.disableProperty().bind(itemTitle.textProperty().isEmpty());
        selected.addListener((o, ov, nv) -> {
            // Clearing the selection leaves the editors holding the last item's values.
            if (nv != null) {
                itemTitle.setText(nv.title);
                defaultCheck.setSelected(nv.defaultValue);
                // Colors are stored as ints and converted through ColorUtils; a null color clears
                // the picker.
                colorPicker.setValue(nv.color != null ? ColorUtils.colorFromInt(nv.color) : null);
            }
        });
    }

    public ChoiceFieldControllerBase.ChoiceItem addItem(String title) {
        ChoiceFieldControllerBase.ChoiceItem item = items.create(title.trim());
        // The view is refilled from the model rather than appended to, so it shows the new item
        // wherever create placed it.
        itemsList.getItems().setAll(items.list());
        itemsList.getSelectionModel().select(item);
        save();
        return item;
    }

    public void renameItem(ChoiceFieldControllerBase.ChoiceItem item, String title) {
        item.title = title.trim();
        // refresh redraws the cells, since changing a field of an item does not notify the list
        // view.
        itemsList.refresh();
        save();
    }

    public void removeItem(ChoiceFieldControllerBase.ChoiceItem item) {
        // The model list and the view's list are separate lists, so the item must be removed from
        // both.
        items.list().remove(item);
        itemsList.getItems().remove(item);
        save();
    }

    public void onAdd(ActionEvent e) {
        addItem(itemTitle.getText());
        itemTitle.clear();
    }

    public void onRename(ActionEvent e) {
        renameItem(itemsList.getSelectionModel().getSelectedItem(), itemTitle.getText());
    }

    public void onDelete(ActionEvent e) {
        removeItem(itemsList.getSelectionModel().getSelectedItem());
    }

    public void onDefault(ActionEvent e) {
        ChoiceFieldControllerBase.ChoiceItem item = itemsList.getSelectionModel().getSelectedItem();
        if (item == null) return;
        // Without multiple defaults, ticking the box first clears every default so only the
        // selected item stays default; unticking touches only the selected item.
        if (defaultCheck.isSelected() && !options.multipleDefaults()) {
            items.list().forEach(i -> i.defaultValue = false);
        }
        item.defaultValue = defaultCheck.isSelected();
        itemsList.refresh();
        save();
    }

    public void onColor(ActionEvent e) {
        ChoiceFieldControllerBase.ChoiceItem item = itemsList.getSelectionModel().getSelectedItem();
        if (item == null) return;
        // A cleared picker stores null, removing the item's color.
        item.color = colorPicker.getValue() != null ? ColorUtils.colorToInt(colorPicker.getValue()) : null;
        save();
    }

    private void save() {
        saver.accept(items.list(), sortCheck.isSelected());
    }
}
