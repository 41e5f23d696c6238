package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.dialogs.FxTestSupport.entry;
import static com.ixvara.mementofx.dialogs.FxTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.StringFieldController;

import java.util.List;

import org.junit.jupiter.api.Test;

class BulkEditEntriesControllerTest {

    @Test
    void oneFieldIsSetOnThreeEntries() {
        FieldTemplate title = field(1, "Title", new StringFieldController());
        FieldTemplate shelf = field(2, "Shelf", new StringFieldController());
        FieldTemplate[] fields = {title, shelf};
        List<Entry> entries = List.of(entry("e1", fields, "Dune", "A"), entry("e2", fields, "Emma", null), entry("e3", fields, "Ulysses", "C"));
        BulkEditEntriesController.apply(entry("form", fields, null, "Attic"), entries, f -> false);
        assertEquals(List.of("Attic", "Attic", "Attic"), entries.stream().map(e -> e.getField(shelf.getUuid()).getStringValue()).toList());
        assertEquals(List.of("Dune", "Emma", "Ulysses"), entries.stream().map(e -> e.getField(title.getUuid()).getStringValue()).toList());
        entries.get(0).getField(shelf.getUuid()).getContent().setStringContent("B");
        assertEquals("Attic", entries.get(1).getField(shelf.getUuid()).getStringValue());
        BulkEditEntriesController.apply(entry("form", fields, null, null), entries, f -> f.getTemplate() == shelf);
        assertEquals(List.of(true, true, true), entries.stream().map(e -> e.getField(shelf.getUuid()).isEmptyValue()).toList());
    }
}
