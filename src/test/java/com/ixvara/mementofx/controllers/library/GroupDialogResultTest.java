/*
 * Checks that the grouping dialog's result converter turns the fields moved to its target list
 * into GroupOptions, and that EntriesGroupView.group then groups entries by that field. Everything
 * runs on the FX thread via fx. The dialog is built over two string fields, author is moved from
 * the source list to the target list, OK is converted, and the grouped titles are returned for
 * checking.
 */
package com.ixvara.mementofx.controllers.library;

import static com.ixvara.mementofx.dialogs.FxTestSupport.entry;
import static com.ixvara.mementofx.dialogs.FxTestSupport.field;
import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.dialogs.GroupDialog;
import com.ixvara.mementofx.fields.StringFieldController;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ButtonType;

import org.controlsfx.control.ListSelectionView;
import org.junit.jupiter.api.Test;

class GroupDialogResultTest {

    @Test
    void resultGroupsTheEntries() throws Exception {
        FieldTemplate title = field(1, "Title", new StringFieldController());
        FieldTemplate author = field(2, "Author", new StringFieldController());
        FieldTemplate[] fields = {title, author};
        List<Entry> entries = List.of(entry("e1", fields, "Dune", "Herbert"), entry("e2", fields, "Emma", "Austen"),
                entry("e3", fields, "Children of Dune", "Herbert"), entry("e4", fields, "Untitled", null));
        Map<String, List<String>> groups = fx(() -> {
            GroupDialog dialog = new GroupDialog(Map.of(title.getUuid(), title, author.getUuid(), author), new GroupOptions());
            @SuppressWarnings("unchecked")
            ListSelectionView<FieldTemplate> selection = (ListSelectionView<FieldTemplate>) dialog.getDialogPane().lookup("#listSelectionView");
            // Moving author by hand means both removing it from the source items and adding it to
            // the target, as the control itself would.
            selection.getSourceItems().remove(author);
            selection.getTargetItems().add(author);
            // Calling the converter with OK gives the options without showing the dialog.
            GroupOptions result = dialog.getResultConverter().call(ButtonType.OK);
            Map<String, List<String>> titles = new LinkedHashMap<>();
            // group maps each author key to its entries. Each entry is swapped for its Title text
            // so the result reads as titles.
            new EntriesGroupView(result).group(author, entries).forEach((k, v) ->
                    titles.put(k, v.stream().map(e -> e.getField(title.getUuid()).getStringValue()).toList()));
            // The options hold only the moved field, by UUID.
            assertEquals(List.of(author.getUuid()), result.getFields());
            return titles;
        });
        // Austen sorts before Herbert. e4 has a null author, so its title Untitled goes under the
        // empty key, which comes last.
        assertEquals(List.of("Austen", "Herbert", ""), List.copyOf(groups.keySet()));
        // Herbert's titles keep input order: Dune from e1 before Children of Dune from e3.
        assertEquals(List.of("Dune", "Children of Dune"), groups.get("Herbert"));
    }
}
