package com.ixvara.mementofx.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.SQLEntry;
import com.ixvara.mementofx.fields.StringFieldController;

import org.junit.jupiter.api.Test;

class SQLQueryTextColumnTest {
    @Test
    void textColumnWithoutIdIsShown() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Stock");
        FieldTemplate title = LibraryFixture.field(library, 1, "Title", "ft_string");
        LibraryFixture.save(library, title, LibraryFixture.field(library, 2, "Qty", "ft_int"));
        Entry entry = LibraryFixture.entry(library);
        entry.getField(title.getUuid()).getContent().setStringContent("Hammer");
        entry.persist();

        Entry row = ShadowDatabase.get().querySQLEntries("SELECT Title FROM \"Stock\"").stream().map(SQLEntry::item).findFirst().orElseThrow();

        EntryField cell = row.getFields().iterator().next();
        assertEquals("Hammer", ((StringFieldController) cell.getTemplate().getController()).getDecryptedStringContent(cell));
    }
}
