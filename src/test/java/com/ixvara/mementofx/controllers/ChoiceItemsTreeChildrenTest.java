/*
 * Two checks on choice trees. ChoiceItemsTreeController adds a new item at the top level when
 * nothing is selected and under the selected item otherwise. A ChoiceTreeView that starts with
 * code 1 selected ends with only code 3 selected after an item is added while editing.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.ui.controls.ChoiceTreeView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ChoiceItemsTreeChildrenTest {

    @Test
    void childItemsAddedUnderAnItemAreShown() throws Exception {
        List<String> shown = fx(() -> {
            ChoiceItemsTreeController editor = new FXMLLoaderHelper<ChoiceItemsTreeController>("/views/choice_items_tree.fxml").getController();
            editor.setChoiceItems(new ChoiceFieldControllerBase.ChoiceItems(), (list, sort) -> { });
            editor.itemTitle.setText("Europe");
            // Nothing is selected yet, so Europe goes to the root.
            editor.onAdd(null);
            // Selecting Europe makes the next add place France under it.
            editor.itemsTree.getSelectionModel().select(editor.itemsTree.getRoot().getChildren().get(0));
            editor.itemTitle.setText("France");
            editor.onAdd(null);
            var europe = editor.itemsTree.getRoot().getChildren().get(0);
            // "-" stands in for a missing child so the assertion reports the difference instead of
            // throwing.
            return List.of(europe.getValue().title, europe.getChildren().isEmpty() ? "-" : europe.getChildren().get(0).getValue().title);
        });
        assertEquals(List.of("Europe", "France"), shown);
    }

    @Test
    void itemAddedWhileEditingBecomesTheSingleChoice() throws Exception {
        // An app instance is made only when none exists, so one set by an earlier test is kept.
        if (MementoApp.app == null) MementoApp.app = new MementoApp();
        var a = new ChoiceFieldControllerBase.ChoiceItem(1, "Apple");
        var b = new ChoiceFieldControllerBase.ChoiceItem(2, "Banana");
        var c = new ChoiceFieldControllerBase.ChoiceItem(3, "Cherry");
        ChoiceTreeView tree = fx(() -> {
            ChoiceTreeView view = new ChoiceTreeView(false, List.of(a, b), Set.of(1));
            view.buildItemsTree(false);
            // The full list with Cherry is passed along with the new item itself.
            view.onAddNewItem(List.of(a, b, c), c);
            return view;
        });
        // The selection is read on the FX thread and copied into a set.
        assertEquals(Set.of(3), fx(() -> Set.copyOf(tree.getSelected())));
    }
}
