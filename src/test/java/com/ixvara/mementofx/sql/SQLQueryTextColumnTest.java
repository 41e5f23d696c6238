/*
 * Queries libraries through ShadowDatabase with SQL in which a quoted library title names a table
 * and field titles name columns. The tests check that a single text column maps back to a field
 * whose string controller yields the stored value, that SELECT * over two libraries yields fields
 * of both, and that after a linking entry is edited and persisted, the library table and its
 * relations table still answer with the new title and one link row.
 */
package com.ixvara.mementofx.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.SQLEntry;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.search.Search;

import java.util.List;

import org.junit.jupiter.api.Test;

class SQLQueryTextColumnTest {
    @Test
    void textColumnWithoutIdIsShown() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Stock");
        FieldTemplate title = LibraryFixture.field(library, 1, "Title", "ft_string");
        // Qty is saved as well, though the query selects only Title, so the row must carry the
        // chosen column out of several.
        LibraryFixture.save(library, title, LibraryFixture.field(library, 2, "Qty", "ft_int"));
        Entry entry = LibraryFixture.entry(library);
        entry.getField(title.getUuid()).getContent().setStringContent("Hammer");
        entry.persist();

        // Only the first SQLEntry is taken; orElseThrow fails the test if the query returns no
        // row.
        Entry row = ShadowDatabase.get().querySQLEntries("SELECT Title FROM \"Stock\"").stream().map(SQLEntry::item).findFirst().orElseThrow();

        EntryField cell = row.getFields().iterator().next();
        // The field's value is read through its controller's getDecryptedStringContent and must
        // equal the text stored above.
        assertEquals("Hammer", ((StringFieldController) cell.getTemplate().getController()).getDecryptedStringContent(cell));
    }

    @Test
    void starOverTwoLibrariesShowsColumnsOfBoth() throws Exception {
        LibraryFixture.start();
        LocalLibrary rooms = LibraryFixture.library("Rooms");
        LibraryFixture.save(rooms, LibraryFixture.field(rooms, 1, "Room", "ft_string"));
        LocalLibrary lamps = LibraryFixture.library("Lamps");
        LibraryFixture.save(lamps, LibraryFixture.field(lamps, 1, "Lamp", "ft_string"));
        Entry room = LibraryFixture.entry(rooms);
        // Fields are reached by number 1 here, the number each library gave its only field.
        room.getField(1).getContent().setStringContent("Kitchen");
        room.persist();
        Entry lamp = LibraryFixture.entry(lamps);
        lamp.getField(1).getContent().setStringContent("Desk lamp");
        lamp.persist();

        // Listing two tables joins them; with one entry each, the first row must carry the fields
        // of both libraries.
        Entry row = ShadowDatabase.get().querySQLEntries("SELECT * FROM \"Rooms\", \"Lamps\"").stream().map(SQLEntry::item).findFirst().orElseThrow();

        List<String> columns = row.getFields().stream().map(f -> f.getTemplate().getTitle()).toList();
        assertTrue(columns.containsAll(List.of("Room", "Lamp")), columns.toString());
    }

    @Test
    void queryAfterEditingLinkingEntryIsAnswered() throws Exception {
        LibraryFixture.start();
        LocalLibrary songs = LibraryFixture.library("Songs");
        LibraryFixture.save(songs, LibraryFixture.field(songs, 1, "Name", "ft_string"));
        Entry song = LibraryFixture.entry(songs);
        song.persist();
        LocalLibrary playlists = LibraryFixture.library("Playlists");
        FieldTemplate title = LibraryFixture.field(playlists, 1, "Title", "ft_string");
        FieldTemplate tracks = LibraryFixture.field(playlists, 2, "Tracks", "ft_lib_entry");
        ((LinkToEntryFieldController) tracks.getController()).setSlaveLibraryUUID(tracks, songs);
        LibraryFixture.save(playlists, title, tracks);
        Entry playlist = LibraryFixture.entry(playlists);
        playlist.getField(title.getUuid()).getContent().setStringContent("Morning");
        playlist.getField(tracks.getUuid()).getContent().setRefs(List.of(song.getUUID()));
        playlist.persist();
        ShadowDatabase db = ShadowDatabase.get();
        // This first query runs before the edit, so the queries below run against a database that
        // has already answered once.
        db.querySQLEntries("SELECT Title FROM \"Playlists\"");
        // One link row: the playlist's single reference to the song.
        assertEquals(1, db.querySQLEntries("SELECT * FROM relations_Playlists_Tracks").size());

        playlist.getField(title.getUuid()).getContent().setStringContent("Evening");
        playlist.persist();
        // indexAsync is called on the edited playlist right before the queries below.
        Search.GET.indexAsync(playlists.getUuid(), playlist);

        // The lambda passed to queryObjects and queryInt accepts every id. The title must now read
        // "Evening", and the link count must still be 1, returned as a Long.
        assertEquals(List.of("Evening"), db.queryObjects("SELECT Title FROM \"Playlists\"", id -> true).stream().map(row -> row.get("Title")).toList());
        assertEquals(1L, db.queryInt("SELECT COUNT(*) FROM relations_Playlists_Tracks", id -> true));
    }
}
