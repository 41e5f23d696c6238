/*
 * Checks that a library, its sort setting, a string option, two field templates and an entry read
 * back the same after the database is closed and reopened. restart closes the store, clears the
 * field template cache and reopens it. The test restarts once before writing and once after.
 */
package com.ixvara.mementofx.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.StringFieldController;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;

class DatabaseTest {
    @Test
    void entryAndLibrarySurviveRestart() throws Exception {
        LibraryFixture.start();
        restart();
        LocalLibrary library = LibraryFixture.library("Books");
        String lib = library.getUuid();
        // Adds a sort by date with value 2, which getSortOrder must return after the restart.
        library.getSortOptions().getSort().add(new Pair<>(SortOptions.SORT_BY_DATE, 2));
        library.persist();
        FieldTemplate title = new FieldTemplate("f-title", "Title", new StringFieldController(), lib);
        title.setNumber(1);
        title.setUsage(FieldUsage.USAGE_IN_TITLE);
        FieldTemplate pages = new FieldTemplate("f-pages", "Pages", new IntFieldController(), lib);
        pages.setNumber(2);
        pages.setOrder(1);
        // Templates are stored as models in the library's fields map. The commit writes them and
        // the option before the entry is built from them.
        Database.DB.fields(lib).put(title.getUuid(), title.createModel());
        Database.DB.fields(lib).put(pages.getUuid(), pages.createModel());
        Database.DB.libraryOptionsString(lib).put("view", "table");
        Database.DB.commit();

        // createEmpty takes its fields from ModelUtils.getFields, so the templates must already be
        // in the store.
        Entry entry = Entry.createEmpty(ModelUtils.getFields(lib), lib);
        entry.getField("f-title").getContent().setStringContent("Dune");
        entry.getField("f-pages").getContent().setIntContent(412);
        // After this persist the test expects exactly one cloud commit recorded for the library.
        entry.persist();

        restart();

        LocalLibrary stored = Database.DB.libraries().get(lib);
        assertEquals("Books", stored.getTitle());
        // The sort setting is looked up with a template whose UUID is SORT_BY_DATE.
        assertEquals(2, stored.getSortOptions().getSortOrder(new FieldTemplate(SortOptions.SORT_BY_DATE, "")));
        assertEquals("table", Database.DB.libraryOptionsString(lib).get("view"));
        Entry read = ModelUtils.getEntry(lib, entry.getUUID());
        assertNotNull(read);
        // The title comes from the field marked USAGE_IN_TITLE, which holds Dune.
        assertEquals("Dune", read.getTitle());
        assertEquals(412, read.getField("f-pages").getContent().getIntContent());
        assertEquals(1, Database.DB.entriesCloudCommits(lib).size());
    }

    /** Closing an already closed store does nothing, so this also reopens a store another test closed. */
    private static void restart() {
        Database.DB.close();
        // Without this, cached templates could hide whether the fields were really stored.
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidateAll();
        Database.DB.init(false);
    }
}
