/*
 * Checks that comments whose message is the "%deleted%" marker are hidden in two places: when the
 * comments cache reads them from the database, and when a ChangeCommentEvent applies an edit to a
 * list that is already loaded.
 */
package com.ixvara.mementofx.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeCommentEvent;

import java.util.List;

import org.junit.jupiter.api.Test;

class DeletedCommentsTest {

    private static EntryCommentModel3 comment(long id, String message) {
        EntryCommentModel3 c = new EntryCommentModel3();
        c.id = id;
        c.entryId = "root";
        c.message = message;
        return c;
    }

    @Test
    void commentsMarkedDeletedAreNotListed() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Notes");
        // Comment 1 carries the marker and comment 2 is normal; committing before the cache read
        // makes both visible to it.
        Database.DB.getLibraryComments(library.getUuid()).put(1L, comment(1, "%deleted%"));
        Database.DB.getLibraryComments(library.getUuid()).put(2L, comment(2, "Hello"));
        Database.DB.commit();
        List<EntryCommentModel3> comments = LibrariesCommentsCache.GET.getLibraryComments(library.getUuid());
        assertEquals(List.of("Hello"), comments.stream().map(c -> c.message).toList());

        comments.get(0).message = "%deleted%";
        // update edits the passed list in place: the one remaining comment now carries the marker,
        // so the list goes from one item to none.
        new ChangeCommentEvent(library.getUuid(), comments.get(0)).update(comments);
        assertEquals(0, comments.size());
    }
}
