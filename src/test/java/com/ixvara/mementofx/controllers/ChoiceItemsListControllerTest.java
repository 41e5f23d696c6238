/*
 * Edits choice items through ChoiceItemsListController and records every list handed to the save
 * callback. The expected lists show that each add, rename and remove calls the callback once with
 * the current titles in order, and that an added title is trimmed.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChoiceItemsListControllerTest {

    @Test
    void itemsAreAddedRenamedAndRemoved() throws Exception {
        List<List<String>> saved = new ArrayList<>();
        List<Integer> codes = fx(() -> {
            ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
            // Red is created directly on the items, not through the editor, so it sends no save
            // call.
            ChoiceFieldControllerBase.ChoiceItem red = items.create("Red");
            ChoiceItemsListController editor = new FXMLLoaderHelper<ChoiceItemsListController>("/views/choice_items_list.fxml").getController();
            editor.setChoiceItems(items, (list, sort) -> saved.add(list.stream().map(i -> i.title).toList()),
                    new ChoiceItemsListController.ChoiceItemsListOptions(false, true, true));
            // " Green " is saved as "Green", as the first recorded list shows.
            ChoiceFieldControllerBase.ChoiceItem green = editor.addItem(" Green ");
            editor.renameItem(green, "Blue");
            editor.removeItem(red);
            // Red's code is read after removal, which leaves the code on the item object; the
            // codes from create and addItem are expected to differ.
            return List.of(red.code, green.code, editor.itemsList.getItems().size());
        });
        assertEquals(List.of(List.of("Red", "Green"), List.of("Red", "Blue"), List.of("Blue")), saved);
        assertNotEquals(codes.get(0), codes.get(1));
        assertEquals(1, codes.get(2));
    }
}
