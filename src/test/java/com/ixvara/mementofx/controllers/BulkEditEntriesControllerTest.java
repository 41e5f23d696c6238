/*
 * Drives the bulk edit form over two entries. The form is a fresh empty entry built from the
 * library's fields, and a flag per field UUID decides which fields applyForm copies to every
 * target entry. The first test shows that a ticked required field left empty blocks the whole
 * apply with no entry changed, then that unticking it lets only the ticked Genre through. The
 * second calls the static apply with a predicate and shows that a field the entry lacked is
 * created and persisted.
 */
package com.ixvara.mementofx.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.FxTestSupport;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.Test;

/** The bulk form as its stage builds it: only ticked fields change, a ticked required field may not be empty. */
class BulkEditEntriesControllerTest {

    @Test
    void onlyTickedFieldsChange() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Books");
        FieldTemplate title = LibraryFixture.field(library, 1, "Title", "ft_string");
        title.setRequired(true);
        FieldTemplate copies = LibraryFixture.field(library, 3, "Copies", "ft_int");
        // Copies gets a template value of 1, while cosmos holds 3; the final check shows an
        // unticked field keeps the entry's own value.
        copies.getContent().setIntContent(1);
        List<FieldTemplate> fields = LibraryFixture.save(library, title, LibraryFixture.field(library, 2, "Genre", "ft_string"),
                copies, LibraryFixture.field(library, 4, "Read", "ft_boolean"));
        Entry dune = LibraryFixture.entry(library);
        dune.getField(1).getContent().setStringContent("Dune");
        // Read is set only on dune; cosmos is left unset and reads back as 0.
        dune.getField(4).getContent().setIntContent(1);
        Entry cosmos = LibraryFixture.entry(library);
        cosmos.getField(1).getContent().setStringContent("Cosmos");
        cosmos.getField(3).getContent().setIntContent(3);
        List<Entry> entries = List.of(dune, cosmos);

        // fx runs the block on the FX thread and returns its value; this block returns null.
        FxTestSupport.fx(() -> {
            BulkEditEntriesController controller = new FXMLLoaderHelper<>("/views/edit_entry.fxml", new BulkEditEntriesController(entries)).getController();
            Entry form = Entry.createEmpty(fields, library.getUuid());
            EntryLayoutBuilder builder = controller.init(library, form);
            // Only the form's Genre gets a value; the ticked Title stays empty.
            text(builder.getFieldNode(form.getField(2))).setText("Science");
            builder.getBulkIncludeFields().get(fields.get(1).getUuid()).set(true);
            builder.getBulkIncludeFields().get(title.getUuid()).set(true);
            // The ticked empty required Title makes applyForm return false, and neither entry
            // changes, not even through the ticked Genre.
            assertFalse(controller.applyForm());
            assertEquals(List.of("Dune", "Cosmos"), entries.stream().map(e -> e.getField(1).getStringValue()).toList());
            assertTrue(entries.stream().allMatch(e -> e.getField(2).isEmptyValue()));

            builder.getBulkIncludeFields().get(title.getUuid()).set(false);
            // With only Genre ticked, the form applies.
            assertTrue(controller.applyForm());
            return null;
        });
        assertEquals(List.of("Science", "Science"), entries.stream().map(e -> e.getField(2).getStringValue()).toList());
        assertEquals(List.of("Dune", "Cosmos"), entries.stream().map(e -> e.getField(1).getStringValue()).toList());
        // Read was never ticked, so dune keeps 1 and cosmos keeps 0.
        assertEquals(List.of(1, 0), entries.stream().map(e -> e.getField(4).getContent().getIntContent()).toList());
        assertEquals(3, cosmos.getField(3).getContent().getIntContent());
    }

    @Test
    void fieldTheEntryDidNotHoldIsSaved() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Films");
        List<FieldTemplate> fields = LibraryFixture.save(library, LibraryFixture.field(library, 1, "Title", "ft_string"),
                LibraryFixture.field(library, 2, "Genre", "ft_string"));
        // Alien is built from the first field only, so it holds no Genre field at all.
        Entry alien = Entry.createEmpty(fields.subList(0, 1), library.getUuid());
        alien.getField(1).getContent().setStringContent("Alien");
        Entry form = Entry.createEmpty(fields, library.getUuid());
        form.getField(2).getContent().setStringContent("Horror");
        // The predicate selects field number 2 only; apply must add the field the entry lacks.
        BulkEditEntriesController.apply(form, List.of(alien), f -> f.getNumber() == 2);
        alien.persist();
        assertEquals("Horror", alien.getField(2).getStringValue());
    }

    private static TextInputControl text(Node node) {
        // A field's node is either the text control itself or a container holding one, found by
        // the .text-input style class.
        return node instanceof TextInputControl t ? t : (TextInputControl) node.lookup(".text-input");
    }
}
