/*
 * Builds a filter in FilterDialog the way a user would and checks that the dialog's result really
 * filters entries. Three entries with Title and Author fields come from FxTestSupport. The dialog
 * is opened on the FX thread with an empty LibraryFilter and the templates keyed by UUID. An
 * Author condition is added through the add-field menu, and the converted OK result is applied to
 * the entry list. Cancel must give no filter at all.
 */
package com.ixvara.mementofx.dialogs;

import static com.ixvara.mementofx.dialogs.FxTestSupport.entry;
import static com.ixvara.mementofx.dialogs.FxTestSupport.field;
import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.fields.StringFieldController;

import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

class FilterDialogTest {

    @Test
    void resultFiltersTheLibrarysEntries() throws Exception {
        FieldTemplate title = field(1, "Title", new StringFieldController());
        FieldTemplate author = field(2, "Author", new StringFieldController());
        FieldTemplate[] fields = {title, author};
        List<Entry> entries = List.of(entry("e1", fields, "Dune", "Herbert"), entry("e2", fields, "Emma", "Austen"),
                entry("e3", fields, "Dune Messiah", "Herbert"));
        List<String> titles = fx(() -> {
            FilterDialog dialog = new FilterDialog(LibraryFilter.create(), Map.of(title.getUuid(), title, author.getUuid(), author));
            // Firing the menu item named after the field appends a condition editor to
            // itemsContainer, which is why the editor is taken from index 0 next.
            dialog.getController().addFieldButton.getItems().stream().filter(i -> i.getText().equals("Author")).findFirst().get().fire();
            // The editor's controls are found by their ids. The condition at index 2 with the
            // lower-case text keeps both entries whose author is stored capitalised, so this
            // condition ignores case.
            Node editor = dialog.getController().itemsContainer.getChildren().get(0);
            ((ChoiceBox<?>) editor.lookup("#condition")).getSelectionModel().select(2);
            ((TextArea) editor.lookup("#text")).setText("herbert");
            assertNull(dialog.getResultConverter().call(ButtonType.CANCEL));
            LibraryFilter result = dialog.getResultConverter().call(ButtonType.OK);
            // Titles are read back through the title template's UUID, so the assertion shows which
            // entries survived and in what order.
            return result.filter(entries).stream().map(e -> e.getField(title.getUuid()).getStringValue()).toList();
        });
        assertEquals(List.of("Dune", "Dune Messiah"), titles);
    }
}
