/*
 * Checks that a field's group builder splits entries into keyed groups: a date field by month,
 * year and week keys, and a multi-choice field by item name. Four entries are stored through
 * TestLibrary, each with a title, a date and tags; D has no date and C has no tags. titles
 * flattens each result in map order, so the assertions also fix the order of the groups.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.TestLibrary;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GroupBuildersTest {

    /**
     * Joins the titles within a group with "+" and joins groups with spaces, so tags give
     * "Home=B+D Work=A+B =C".
     */
    private static String titles(Map<String, List<Entry>> groups) {
        return groups.entrySet().stream().map(g -> g.getKey() + "=" + g.getValue().stream().map(Entry::getTitle)
                .collect(Collectors.joining("+"))).collect(Collectors.joining(" "));
    }

    @Test
    void splitsByDateAndByChoice() throws Exception {
        TestLibrary.start();
        TestLibrary lib = new TestLibrary();
        FieldTemplate title = lib.field("ft_string", "Title", FieldUsage.USAGE_IN_TITLE);
        FieldTemplate date = lib.field("ft_date", "Date", FieldUsage.NOT_USAGE);
        FieldTemplate tags = lib.field("ft_multy_str_list", "Tags", FieldUsage.NOT_USAGE);
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
        items.create("Work");
        items.create("Home");
        ((ChoiceFieldControllerBase) tags.getController()).saveItems(tags, items.list(), false, false);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        List<Entry> entries = List.of(
                lib.entry(e -> fill(e, title, date, tags, "A", f, "2024-02-27", "0")),
                lib.entry(e -> fill(e, title, date, tags, "B", f, "2024-03-02", "0,1")),
                lib.entry(e -> fill(e, title, date, tags, "C", f, "2023-12-31", "")),
                lib.entry(e -> fill(e, title, date, tags, "D", null, null, "1")));

        IFieldGroupBuilder byDate = date.getController().getGroupBuilder();
        // Keys come out ascending, and the undated entry lands in a group with the empty key,
        // listed last.
        assertEquals("2023-12=C 2024-02=A 2024-03=B =D", titles(byDate.group(date, "MONTH", entries)));
        assertEquals("2023=C 2024=A+B =D", titles(byDate.group(date, "YEAR", entries)));
        // A and B fall in different months but in the same week, so the week key merges them as
        // the year key does. C, at a year's end, falls into that year's week 52.
        assertEquals("2023-W52=C 2024-W09=A+B =D", titles(byDate.group(date, "WEEK", entries)));

        IFieldGroupBuilder byTags = tags.getController().getGroupBuilder();
        // B has both tags and so appears in both groups. Groups are ordered by name, so Home comes
        // before Work even though Work has index 0. The untagged C gets the empty key.
        assertEquals("Home=B+D Work=A+B =C", titles(byTags.group(tags, null, entries)));
    }

    private static void fill(Entry e, FieldTemplate title, FieldTemplate date, FieldTemplate tags, String name,
                             SimpleDateFormat f, String day, String tagCodes) {
        e.getField(title.getUuid()).getContent().setStringContent(name);
        // A null day saves a null date, which is how D gets no date. SimpleDateFormat's checked
        // ParseException is rethrown unchecked so this helper can run inside the entry lambdas.
        try {
            ((DateBaseFieldController<?>) date.getController()).saveDateValue(e.getField(date.getUuid()), day != null ? f.parse(day) : null);
        } catch (java.text.ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
        e.getField(tags.getUuid()).getContent().setStringContent(tagCodes);
    }
}
