package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChoiceItemsTreeChildrenTest {

    @Test
    void childItemsAddedUnderAnItemAreShown() throws Exception {
        List<String> shown = fx(() -> {
            ChoiceItemsTreeController editor = new FXMLLoaderHelper<ChoiceItemsTreeController>("/views/choice_items_tree.fxml").getController();
            editor.setChoiceItems(new ChoiceFieldControllerBase.ChoiceItems(), (list, sort) -> { });
            editor.itemTitle.setText("Europe");
            editor.onAdd(null);
            editor.itemsTree.getSelectionModel().select(editor.itemsTree.getRoot().getChildren().get(0));
            editor.itemTitle.setText("France");
            editor.onAdd(null);
            var europe = editor.itemsTree.getRoot().getChildren().get(0);
            return List.of(europe.getValue().title, europe.getChildren().isEmpty() ? "-" : europe.getChildren().get(0).getValue().title);
        });
        assertEquals(List.of("Europe", "France"), shown);
    }
}
