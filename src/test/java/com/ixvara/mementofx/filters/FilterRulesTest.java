/*
 * Checks single-rule library filters for string, number, date, boolean, single-choice and
 * multi-choice fields against three stored books. The library is built once: six fields, a shared
 * item list for genre and tags, then three entries made by book. Each rule is given as the JSON
 * its type stores and is parsed by keep into the class of that field's default rules. keep then
 * wraps the rule in a one-item filter group and applies it to the shared entries, and the kept
 * titles are compared in entry order.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.NumberFieldController;
import com.ixvara.mementofx.fields.TestLibrary;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FilterRulesTest {
    static TestLibrary lib;
    /**
     * Shared by every test and built once in library, so tests only read them.
     */
    static FieldTemplate title, pages, read, genre, owned, tags;
    static List<Entry> entries;

    @BeforeAll
    static void library() throws Exception {
        TestLibrary.start();
        lib = new TestLibrary();
        title = lib.field("ft_string", "Title", FieldUsage.USAGE_IN_TITLE);
        pages = lib.field("ft_int", "Pages", FieldUsage.NOT_USAGE);
        read = lib.field("ft_date", "Read", FieldUsage.NOT_USAGE);
        genre = lib.field("ft_str_list", "Genre", FieldUsage.NOT_USAGE);
        owned = lib.field("ft_boolean", "Owned", FieldUsage.NOT_USAGE);
        tags = lib.field("ft_multy_str_list", "Tags", FieldUsage.NOT_USAGE);
        // The same list gives Novel, Poetry and Essay the indexes 0, 1 and 2 for both choice
        // fields.
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
        items.create("Novel");
        items.create("Poetry");
        items.create("Essay");
        ((ChoiceFieldControllerBase) genre.getController()).saveItems(genre, items.list(), false, false);
        ((ChoiceFieldControllerBase) tags.getController()).saveItems(tags, items.list(), false, false);
        // Dune has 600 pages, was read now, is a Novel, is owned and has tags 0 and 2. Odes has 80
        // pages, was read 10 days ago, is Poetry, is not owned and has tag 1. Essays has 300
        // pages, was read 400 days ago, has genre -1 so the genre is empty, is owned and has no
        // tags.
        entries = List.of(
                book("Dune", 600, 0, 0, true, "0,2"),
                book("Odes", 80, 10, 1, false, "1"),
                book("Essays", 300, 400, -1, true, ""));
    }

    /**
     * Fills every field of one stored entry. The read date is daysAgo whole days before the
     * current time, so the date rule below depends on the clock at run time.
     */
    private static Entry book(String name, int pageCount, int daysAgo, int genreCode, boolean isOwned, String tagCodes) {
        return lib.entry(e -> {
            e.getField(title.getUuid()).getContent().setStringContent(name);
            ((NumberFieldController) pages.getController()).setDoubleValue(e.getField(pages.getUuid()), (double) pageCount);
            ((DateBaseFieldController<?>) read.getController()).saveDateValue(e.getField(read.getUuid()),
                    new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
            e.getField(genre.getUuid()).getContent().setIntContent(genreCode);
            ((BooleanFieldController) owned.getController()).setValue(e.getField(owned.getUuid()), isOwned);
            e.getField(tags.getUuid()).getContent().setStringContent(tagCodes);
        });
    }

    /**
     * Titles of the entries kept by one rule, read from its stored JSON form.
     */
    private static String keep(FieldTemplate field, String rulesJson) {
        // Gson needs a concrete class, so the field's default rules object supplies it; the JSON
        // keys therefore have to match that class's field names.
        IFilterRules rules = ModelUtils.gson.fromJson(rulesJson, field.getController().getFilter().createDefaultRules().getClass());
        LibraryFilter filter = new LibraryFilter("f", "test", new LibraryFilter.FilterGroup(new LibraryFilter.FilterItem(field.getUuid(), rules)));
        // Titles come from the title field because that field was added with USAGE_IN_TITLE.
        return filter.filter(entries).stream().map(Entry::getTitle).collect(Collectors.joining(","));
    }

    @Test
    void stringNumberDateAndBoolean() {
        // The first title rule keeps Odes and Essays, and the second matches Odes from lower-case
        // input.
        assertEquals("Odes,Essays", keep(title, "{\"t\":\"S\",\"type\":0}"));
        assertEquals("Odes", keep(title, "{\"t\":\"odes\",\"type\":2}"));
        // With 500, the rule keeps the 80- and 300-page books. With 100 and 500 it keeps only the
        // 300-page one.
        assertEquals("Odes,Essays", keep(pages, "{\"v\":500,\"t\":0}"));
        assertEquals("Essays", keep(pages, "{\"v\":100,\"v2\":500,\"t\":6}"));
        // A custom period (type 6): the last 30 days.
        long now = System.currentTimeMillis();
        // The window runs from 30 days back to one minute ahead. Dune, read now, and Odes, read 10
        // days ago, fall inside, while Essays, read 400 days ago, does not. The extra minute
        // covers the time that passes after the entries are made.
        assertEquals("Dune,Odes", keep(read, "{\"t\":6,\"s\":" + (now - 30 * 86_400_000L) + ",\"e\":" + (now + 60_000) + "}"));
        assertEquals("Dune,Essays", keep(owned, "{\"b\":true}"));
        assertEquals("Odes", keep(owned, "{\"b\":false}"));
    }

    @Test
    void choiceRules() {
        // Genres are Dune 0, Odes 1 and Essays empty. One-of 0 and 1 keeps the first two, and
        // not-one-of keeps the empty Essays.
        assertEquals("Dune,Odes", keep(genre, "{\"c\":[0,1],\"type\":\"IS_ONE_OF\"}"));
        assertEquals("Essays", keep(genre, "{\"c\":[0,1],\"type\":\"IS_NOT_ONE_OF\"}"));
        assertEquals("Essays", keep(genre, "{\"c\":[],\"type\":\"EMPTY\"}"));
        // Tag sets are Dune {0,2}, Odes {1} and Essays empty. Only Dune holds both 0 and 2, only
        // Odes has exactly {1}, and Essays is the one entry without tags.
        assertEquals("Dune", keep(tags, "{\"c\":[0,2],\"type\":\"CONTAINS_ALL\"}"));
        assertEquals("Odes", keep(tags, "{\"c\":[1],\"type\":\"EQUAL\"}"));
        assertEquals("Dune,Odes", keep(tags, "{\"c\":[],\"type\":\"NOT_EMPTY\"}"));
    }
}
