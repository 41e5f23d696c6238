/*
 * Displays a nested list of choice items as a tree. The constructor creates an expanded
 * placeholder root, hides it, and attaches the TreeItems that buildItemsTree makes recursively,
 * going into the children of each item marked as a folder.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.mementofx.controllers.ChoiceItemsTreeController;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class SimpleChoiceItemsTreeView extends TreeView<ChoiceFieldControllerBase.ChoiceItem> {
    public SimpleChoiceItemsTreeView(List<ChoiceFieldControllerBase.ChoiceItem> items) {
        super(new TreeItem<>(new ChoiceFieldControllerBase.ChoiceItem()));

        setStyle("-fx-border-width: 0 0 0 0;");

        // The root must be expanded, or its children would not appear once the root itself is
        // hidden.
        getRoot().setExpanded(true);
        setShowRoot(false);

        setCellFactory(tree -> new ChoiceItemsTreeController.ChoiceTreeItem(null));

        getRoot().getChildren().addAll(buildItemsTree(items));
    }

    private List<TreeItem<ChoiceFieldControllerBase.ChoiceItem>> buildItemsTree(List<ChoiceFieldControllerBase.ChoiceItem> items) {
        // Only folder items get their children converted, by recursing, so the result follows the
        // folder hierarchy to any depth.
        return items.stream().map(i -> {
            TreeItem<ChoiceFieldControllerBase.ChoiceItem> item = new TreeItem<>(i);
            if (i.isFolder()) {
                item.getChildren().addAll(buildItemsTree(i.getChildren()));
            }
            return item;
        }).collect(Collectors.toList());
    }
}
