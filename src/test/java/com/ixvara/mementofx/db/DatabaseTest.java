package com.ixvara.mementofx.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.StringFieldController;

import java.nio.file.Path;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {
    @Test
    void entryAndLibrarySurviveRestart(@TempDir Path home) {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException ignore) {
        }
        System.setProperty("user.home", home.toString());
        Database.DB.init(false);

        LocalLibrary library = new LocalLibrary("lib-1", "owner", "flat:folder_blue.png");
        library.setTitle("Books");
        library.getSortOptions().getSort().add(new javafx.util.Pair<>(SortOptions.SORT_BY_DATE, 2));
        library.persist();
        FieldTemplate title = new FieldTemplate("f-title", "Title", new StringFieldController(), "lib-1");
        title.setNumber(1);
        title.setUsage(FieldUsage.USAGE_IN_TITLE);
        FieldTemplate pages = new FieldTemplate("f-pages", "Pages", new IntFieldController(), "lib-1");
        pages.setNumber(2);
        pages.setOrder(1);
        Database.DB.fields("lib-1").put(title.getUuid(), title.createModel());
        Database.DB.fields("lib-1").put(pages.getUuid(), pages.createModel());
        Database.DB.libraryOptionsString("lib-1").put("view", "table");
        Database.DB.commit();

        Entry entry = Entry.createEmpty(ModelUtils.getFields("lib-1"), "lib-1");
        entry.getField("f-title").getContent().setStringContent("Dune");
        entry.getField("f-pages").getContent().setIntContent(412);
        entry.persist();
        Database.DB.close();
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidateAll();

        Database.DB.init(false);
        LocalLibrary stored = Database.DB.libraries().get("lib-1");
        assertEquals("Books", stored.getTitle());
        assertEquals(2, stored.getSortOptions().getSortOrder(new FieldTemplate(SortOptions.SORT_BY_DATE, "")));
        assertEquals("table", Database.DB.libraryOptionsString("lib-1").get("view"));
        Entry read = ModelUtils.getEntry("lib-1", entry.getUUID());
        assertNotNull(read);
        assertEquals("Dune", read.getField("f-title").getContent().getStringContent());
        assertEquals(412, read.getField("f-pages").getContent().getIntContent());
        assertEquals(1, Database.DB.entriesCloudCommits("lib-1").size());
        Database.DB.close();
    }
}
