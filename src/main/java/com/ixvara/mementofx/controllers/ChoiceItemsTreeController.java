/*
 * Mirrors a nested ChoiceItems model in a TreeView. setChoiceItems sets up a hidden root, the cell
 * factory and button bindings, and rebuild turns the model's item list into tree nodes
 * recursively. Add rebuilds the tree from the model, rename edits the shared item in place, and
 * delete removes from both model and tree; every change ends in save, which hands the top-level
 * list and the sort flag to the saver.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.List;
import java.util.function.BiConsumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Edits the items of a tree field (view choice_items_tree.fxml). A new item goes under the
 * selected item, or at the top level when nothing is selected. Every change goes to the saver.
 */
public class ChoiceItemsTreeController {
    @FXML public TreeView<ChoiceFieldControllerBase.ChoiceItem> itemsTree;
    @FXML public TextField itemTitle;
    @FXML public Button addButton, renameButton, deleteButton;
    @FXML public CheckBox sortCheck;

    private ChoiceFieldControllerBase.ChoiceItems items;
    private BiConsumer<List<ChoiceFieldControllerBase.ChoiceItem>, Boolean> saver;

    /**
     * Tree cell showing an item's title; in an editable tree, clicking a cell copies that title
     * into the title field, ready for renaming.
     */
    public static class ChoiceTreeItem extends TreeCell<ChoiceFieldControllerBase.ChoiceItem> {
        private final ChoiceItemsTreeController controller;

        /** The controller is null for a read-only tree. */
        public ChoiceTreeItem(ChoiceItemsTreeController controller) {
            this.controller = controller;
            if (controller != null) {
                setOnMouseClicked(e -> {
                    if (getItem() != null) controller.itemTitle.setText(getItem().title);
                });
            }
        }

        @Override
        protected void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : item.title);
        }
    }

    public void setChoiceItems(ChoiceFieldControllerBase.ChoiceItems items, BiConsumer<List<ChoiceFieldControllerBase.ChoiceItem>, Boolean> saver) {
        this.items = items;
        this.saver = saver;
        // The root holds an empty item and is hidden, so the model's top-level items appear as its
        // children; onDelete relies on this root to tell top-level items apart.
        itemsTree.setRoot(new TreeItem<>(new ChoiceFieldControllerBase.ChoiceItem()));
        itemsTree.setShowRoot(false);
        itemsTree.getRoot().setExpanded(true);
        itemsTree.setCellFactory(t -> new ChoiceTreeItem(this));
        rebuild();
        sortCheck.setSelected(items.isSort());
        sortCheck.selectedProperty().addListener((o, ov, nv) -> save());
        var selected = itemsTree.getSelectionModel().selectedItemProperty();
        renameButton.disableProperty().bind(selected.isNull().or(itemTitle.textProperty().isEmpty()));
        deleteButton.disableProperty().bind(selected.isNull());
        addButton.disableProperty().bind(itemTitle.textProperty().isEmpty());
    }

    private void rebuild() {
        // Replaces every node, so the tree matches the model again after create; all nodes are
        // rebuilt expanded.
        itemsTree.getRoot().getChildren().setAll(build(items.list()));
    }

    private List<TreeItem<ChoiceFieldControllerBase.ChoiceItem>> build(List<ChoiceFieldControllerBase.ChoiceItem> list) {
        return list.stream().map(i -> {
            TreeItem<ChoiceFieldControllerBase.ChoiceItem> ti = new TreeItem<>(i);
            ti.setExpanded(true);
            // Folders recurse into their children, so the nesting in the tree matches the model's.
            if (i.isFolder()) ti.getChildren().setAll(build(i.getChildren()));
            return ti;
        }).toList();
    }

    private ChoiceFieldControllerBase.ChoiceItem selected() {
        TreeItem<ChoiceFieldControllerBase.ChoiceItem> s = itemsTree.getSelectionModel().getSelectedItem();
        // Null when nothing is selected; onAdd passes that on to create as the parent, placing the
        // new item at the top level.
        return s != null ? s.getValue() : null;
    }

    public void onAdd(ActionEvent e) {
        items.create(itemTitle.getText().trim(), selected());
        rebuild();
        save();
    }

    public void onRename(ActionEvent e) {
        // The Rename button is disabled without a selection, so selected() is not null here.
        selected().title = itemTitle.getText().trim();
        itemsTree.refresh();
        save();
    }

    public void onDelete(ActionEvent e) {
        TreeItem<ChoiceFieldControllerBase.ChoiceItem> s = itemsTree.getSelectionModel().getSelectedItem();
        TreeItem<ChoiceFieldControllerBase.ChoiceItem> parent = s.getParent();
        (parent == itemsTree.getRoot() ? items.list() : parent.getValue().getChildren()).remove(s.getValue());
        // The node is removed from the tree directly instead of rebuilding, which keeps the rest
        // of the tree as it is.
        parent.getChildren().remove(s);
        save();
    }

    private void save() {
        saver.accept(items.list(), sortCheck.isSelected());
    }
}
