/*
 * Shows a name field above a tree of the existing choice items, and enables OK once the name is
 * not empty. On OK the converter pairs the trimmed name with the value of the selected tree node.
 * Where the item actually goes is left to the caller.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.ui.controls.SimpleChoiceItemsTreeView;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

/**
 * Adds an item to a tree field: its title and the item it goes under (none selected: the top
 * level). The result is the title and the parent on OK.
 */
public class EditTreeItemDialog extends Dialog<Pair<String, ChoiceFieldControllerBase.ChoiceItem>> {

    public EditTreeItemDialog(List<ChoiceFieldControllerBase.ChoiceItem> items) {
        setTitle(CommonStrings.getString("tree.add_item"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        TextField title = new TextField();
        // The tree is built from the given items. The dialog only reads its selection and never
        // changes the list.
        SimpleChoiceItemsTreeView tree = new SimpleChoiceItemsTreeView(items);
        tree.setPrefHeight(250);
        getDialogPane().setContent(new VBox(8, new Label(CommonStrings.getString("name")), title,
                new Label(CommonStrings.getString("tree.parent_item")), tree));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(title.textProperty().isEmpty());
        setResultConverter(b -> {
            if (b != ButtonType.OK) return null;
            // No selection gives a null parent, which stands for the top level. For example,
            // typing " Red " with nothing selected returns ("Red", null).
            TreeItem<ChoiceFieldControllerBase.ChoiceItem> parent = tree.getSelectionModel().getSelectedItem();
            return new Pair<>(title.getText().trim(), parent != null ? parent.getValue() : null);
        });
    }
}
