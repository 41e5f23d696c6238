package com.ixvara.mementofx.search;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.TestLibrary;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchServiceTest {

    @Test
    void findsEntryByTitleWord() throws Exception {
        TestLibrary.start();
        TestLibrary lib = new TestLibrary();
        FieldTemplate title = lib.field("ft_string", "Title", FieldUsage.USAGE_IN_TITLE);
        Entry dune = lib.entry(e -> e.getField(title.getUuid()).getContent().setStringContent("Dune Messiah"));
        lib.entry(e -> e.getField(title.getUuid()).getContent().setStringContent("Emma"));
        Search.GET.index(lib.uuid, Database.DB.entries(lib.uuid).values());

        SearchService service = new SearchService();
        service.setFilter(Set.of(lib.uuid));
        List<Entry> found = service.searchSync("messiah");
        assertEquals(List.of(dune.getUUID()), found.stream().map(Entry::getUUID).toList());
        // The last word is a prefix.
        assertEquals(1, service.searchSync("Mess").size());
        assertTrue(service.searchSync("Moby").isEmpty());

        assertEquals(dune.getUUID(), new TitleSearcher(lib.uuid).find("Dune Messiah").getUUID());
        assertNull(new TitleSearcher(lib.uuid).find("Dune"));
    }
}
