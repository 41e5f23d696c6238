/*
 * Checks that mapColumns matches CSV headers to import targets by title, ignoring case and
 * surrounding spaces, and takes each column's preview from the same index of the first row. A
 * header in "Owner:Attribute" form matches a target whose owner field has the Owner title.
 * Unmatched columns keep a null template, and getDescriptors drops them.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.dialogs.FxTestSupport.field;
import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.List;

import org.junit.jupiter.api.Test;

class CSVImportDialogControllerTest {

    @Test
    void columnsAreMappedToFieldsByTitle() throws Exception {
        FieldTemplate title = field(1, "Title", new StringFieldController());
        FieldTemplate pages = field(2, "Pages", new IntFieldController());
        FieldTemplate link = field(3, "Author", new StringFieldController());
        FieldTemplate born = field(4, "Born", new IntFieldController());
        // A Target pairs a field with its owner: null for a plain field, and the Author field for
        // Born, so the "Author:Born" header reaches it as an attribute.
        List<CSVImportDialogController.Target> targets = List.of(new CSVImportDialogController.Target(title, null),
                new CSVImportDialogController.Target(pages, null), new CSVImportDialogController.Target(born, link));
        List<CSVImportDialogController.ColumnImportDescriptor> mapped = fx(() -> {
            CSVImportDialogController controller = new FXMLLoaderHelper<CSVImportDialogController>("/views/csv_import_dialog.fxml").getController();
            // The headers test each rule: " title" has a leading space, "Notes" matches nothing,
            // "PAGES" differs in case.
            controller.columnsTable.getItems().setAll(CSVImportDialogController.mapColumns(
                    List.of(" title", "Notes", "PAGES", "Author:Born"), List.of("Dune", "x", "412", "1920"), targets));
            return controller.getDescriptors();
        });
        // Columns 0, 2 and 3 are kept; "Notes" at index 1 is dropped.
        assertEquals(List.of(0, 2, 3), mapped.stream().map(CSVImportDialogController.ColumnImportDescriptor::getColumn).toList());
        assertSame(title, mapped.get(0).templateProperty().get());
        assertSame(pages, mapped.get(1).templateProperty().get());
        assertEquals("412", mapped.get(1).previewProperty().get());
        assertFalse(mapped.get(1).isAttribute());
        assertTrue(mapped.get(2).isAttribute());
        assertSame(link, mapped.get(2).getOwner());
        // With an empty row, mapColumns still returns a descriptor for the unmatched column, with
        // a null template.
        assertNull(CSVImportDialogController.mapColumns(List.of("Notes"), List.of(), targets).get(0).templateProperty().get());
    }
}
