/*
 * Indexes title fields through Search and queries them with SearchService, which setFilter limits
 * to one library uuid. The first test covers matching that ignores case, prefix matching of the
 * last word and TitleSearcher's whole-title lookup. The second moves an entry with copy into
 * another library through MoveEntriesService and expects the copy to be found in the destination.
 */
package com.ixvara.mementofx.search;

import com.ixvara.droidbase.lib.MoveRule;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MoveEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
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
        // The index is filled explicitly from all stored entries of this library before any search
        // runs.
        Search.GET.index(lib.uuid, Database.DB.entries(lib.uuid).values());

        SearchService service = new SearchService();
        // Only this library's uuid is in the filter, so entries of other libraries in the store
        // stay out of the results.
        service.setFilter(Set.of(lib.uuid));
        List<Entry> found = service.searchSync("messiah");
        assertEquals(List.of(dune.getUUID()), found.stream().map(Entry::getUUID).toList());
        // The last word is a prefix.
        assertEquals(1, service.searchSync("Mess").size());
        assertTrue(service.searchSync("Moby").isEmpty());

        assertEquals(dune.getUUID(), new TitleSearcher(lib.uuid).find("Dune Messiah").getUUID());
        // TitleSearcher matches the whole title: "Dune" alone, though it is a word of the title,
        // gives null.
        assertNull(new TitleSearcher(lib.uuid).find("Dune"));
    }

    @Test
    void findsMovedCopyInDestinationLibrary() throws Exception {
        TestLibrary.start();
        // MementoApp.app is created only when no earlier test has set it.
        if (MementoApp.app == null) MementoApp.app = new MementoApp();
        TestLibrary source = new TestLibrary();
        FieldTemplate title = source.field("ft_string", "Title", FieldUsage.USAGE_IN_TITLE);
        Entry dune = source.entry(e -> e.getField(title.getUuid()).getContent().setStringContent("Dune Messiah"));
        TestLibrary dest = new TestLibrary();
        FieldTemplate name = dest.field("ft_string", "Name", FieldUsage.USAGE_IN_TITLE);
        LocalLibrary destLibrary = Database.DB.libraries().get(dest.uuid);
        LibraryRightModel3 right = new LibraryRightModel3();
        // The destination gets a right model with mCreate set, and it is persisted before the move
        // runs.
        right.mCreate = true;
        destLibrary.setRight(right);
        destLibrary.persist();
        MoveRule rule = new MoveRule();
        rule.setDestLibraryUUID(dest.uuid);
        rule.setCreateCopy(true);
        // The source Title uuid maps to the destination Name uuid, so the copy carries "Dune
        // Messiah" in its Name field, which the search below looks for.
        rule.getMatchFields().put(title.getUuid(), name.getUuid());

        LibraryFixture.run(new MoveEntriesService(rule, List.of(dune)));

        SearchService service = new SearchService();
        service.setFilter(Set.of(dest.uuid));
        // The destination had no entries before the move, so exactly one key means one copy was
        // made; no Search.index call is made in this test before searching.
        List<String> copies = List.copyOf(Database.DB.entries(dest.uuid).keySet());
        assertEquals(1, copies.size());
        assertEquals(copies, service.searchSync("messiah").stream().map(Entry::getUUID).toList());
    }
}
