/*
 * Checks how each field type stores a value and formats it as display text. Most fields are made
 * without a stored library by the local helper, which gives each type code its own template and a
 * default EntryField. Values go in either through raw content or through the type's controller,
 * and then getStringValue, or sometimes getRawStringValue, is compared. The link test instead
 * needs stored libraries and entries, so it uses TestLibrary, whose start runs once before all
 * tests.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.text.SimpleDateFormat;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FieldValuesTest {
    @BeforeAll
    static void start() throws Exception {
        // Fixes the default locale to US and starts the store before any field is built, so the
        // formatted strings compared below are stable.
        TestLibrary.start();
    }

    private static EntryField field(String code) {
        // Template UUID and title both derive from the code: "ft_int" gives UUID "t-ft_int" and
        // title "ft_int", always under the library id "lib".
        FieldTemplate t = new FieldTemplate("t-" + code, code, FieldControllerBase.getController(code), "lib");
        return EntryField.createDefault(t);
    }

    @Test
    void everyOfferedTypeIsRegistered() {
        for (String code : List.of("ft_string", "ft_int", "ft_real", "ft_date", "ft_date_time", "ft_time_interval", "ft_duration",
                "ft_boolean", "ft_str_list", "ft_multy_str_list", "ft_radiobutton", "ft_checkboxes", "ft_tree", "ft_lib_entry", "ft_button")) {
            // Each code must resolve to a controller reporting the same code, so a missing or
            // misregistered type fails here by name.
            assertEquals(code, FieldControllerBase.getController(code).getCode());
        }
    }

    @Test
    void textNumberAndBoolean() {
        EntryField text = field("ft_string");
        text.getContent().setStringContent("Hello world");
        assertEquals("Hello world", text.getStringValue());

        EntryField number = field("ft_int");
        ((NumberFieldController) number.getController()).setDoubleValue(number, 42.7);
        assertEquals("42", number.getStringValue());
        EntryField real = field("ft_real");
        ((NumberFieldController) real.getController()).setDoubleValue(real, 1234.5);
        assertEquals("1234.5", real.getStringValue());

        EntryField bool = field("ft_boolean");
        // Unlike other types, a new boolean counts as having a value and shows the localised "no"
        // text.
        assertFalse(bool.isEmptyValue(), "a new boolean field is unchecked, not empty");
        assertEquals(CommonStrings.getString("no"), bool.getStringValue());
        ((BooleanFieldController) bool.getController()).setValue(bool, true);
        assertEquals(CommonStrings.getString("yes"), bool.getStringValue());
        // The raw value is the plain "true", while getStringValue gives the localised word.
        assertEquals("true", bool.getController().getRawStringValue(bool));
    }

    @Test
    void choiceValues() {
        EntryField single = field("ft_str_list");
        SingleChoiceFieldController sc = (SingleChoiceFieldController) single.getController();
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
        items.create("Red");
        items.create("Green");
        // Saving the items gives them indexes in creation order, Red 0 and Green 1, and the stored
        // content refers to these indexes.
        sc.saveItems(single.getTemplate(), items.list(), false, false);
        assertTrue(single.isEmptyValue());
        single.getContent().setIntContent(1);
        assertEquals("Green", single.getStringValue());

        EntryField multi = field("ft_multy_str_list");
        MultiChoiceFieldController mc = (MultiChoiceFieldController) multi.getController();
        mc.saveItems(multi.getTemplate(), items.list(), false, false);
        // Multi-choice content is a comma list of indexes. "1,0" is shown as "Red, Green", so the
        // display follows item order rather than the order in the stored text.
        multi.getContent().setStringContent("1,0");
        assertEquals("Red, Green", multi.getStringValue());

        EntryField tree = field("ft_tree");
        TreeFieldController tc = (TreeFieldController) tree.getController();
        ChoiceFieldControllerBase.ChoiceItems places = new ChoiceFieldControllerBase.ChoiceItems();
        ChoiceFieldControllerBase.ChoiceItem europe = places.create("Europe");
        // The inner create runs first, so ids go Europe 0, France 1, Paris 2, with France under
        // Europe and Paris under France; content "2" therefore names Paris.
        places.create("Paris", places.create("France", europe));
        tc.saveItems(tree.getTemplate(), places.list(), false, false);
        tree.getContent().setStringContent("2");
        assertEquals("Paris", tree.getStringValue());
        // getStringValue shows only the chosen node, while the raw value joins the whole path with
        // " / ".
        assertEquals("Europe / France / Paris", tc.getRawStringValue(tree));
    }

    @Test
    void dateTimeAndDuration() throws Exception {
        java.util.Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-15 10:30");
        EntryField day = field("ft_date");
        DateBaseFieldController<?> dc = (DateBaseFieldController<?>) day.getController();
        // Date formats are kept in the template's JSON options, so they must be saved before a
        // value is formatted.
        DateBaseFieldController.DateFieldJsonOption options = dc.getDateJsonOptions(day.getTemplate());
        options.dateTimeFormats.dateFormat = "yyyy-MM-dd";
        options.dateTimeFormats.timeFormat = "HH:mm";
        dc.saveJsonOptions(day.getTemplate(), options);
        dc.saveDateValue(day, date);
        assertEquals("2024-03-15", day.getStringValue());

        EntryField dateTime = field("ft_date_time");
        // The date-time and time fields copy the first template's options JSON, so all three use
        // the same date and time patterns.
        dateTime.getTemplate().setOptionsJson(day.getTemplate().getOptionsJson());
        ((DateBaseFieldController<?>) dateTime.getController()).saveDateValue(dateTime, date);
        assertEquals("2024-03-15 10:30", dateTime.getStringValue());

        EntryField time = field("ft_time_interval");
        time.getTemplate().setOptionsJson(day.getTemplate().getOptionsJson());
        // The time value is set through a card editor as a user would set it, and saveCardEdit
        // copies it into the field. Only the time of day of the parsed moment shows.
        Node editor = time.getController().createCardEdit(time, new VBox());
        time.getController().setCardEditValue(time, editor, date);
        time.getController().saveCardEdit(editor, time);
        assertEquals("10:30", time.getStringValue());

        EntryField duration = field("ft_duration");
        ((NumberFieldController) duration.getController()).setDoubleValue(duration, 90 * 60_000.0);
        assertEquals("1 " + CommonStrings.getString("short_duration_hour") + " 30 " + CommonStrings.getString("short_duration_minute"),
                duration.getStringValue());
        // An untouched duration has no display text at all, not a zero duration.
        assertNull(field("ft_duration").getStringValue());
    }

    @Test
    void linkToEntryShowsLinkedTitles() {
        TestLibrary books = new TestLibrary();
        FieldTemplate title = books.field("ft_string", "Title", FieldUsage.USAGE_IN_TITLE);
        Entry dune = books.entry(e -> e.getField(title.getUuid()).getContent().setStringContent("Dune"));
        Entry emma = books.entry(e -> e.getField(title.getUuid()).getContent().setStringContent("Emma"));

        TestLibrary readers = new TestLibrary();
        FieldTemplate link = readers.field("ft_lib_entry", "Books", FieldUsage.NOT_USAGE);
        // The link template's content holds the target library's UUID, which ties the field to
        // that library's entries.
        link.getContent().setStringContent(books.uuid);
        EntryField value = EntryField.createDefault(link);
        assertTrue(value.isEmptyValue());
        // Refs are entry UUIDs. The display text joins the titles built from each entry's in-title
        // field, separated by ", ".
        value.getContent().setRefs(List.of(dune.getUUID(), emma.getUUID()));
        assertEquals("Dune, Emma", value.getStringValue());
    }

    @Test
    void locationKeepsAddressWithSlashAndSkipsUnparsedLine() {
        MapFieldController.MapObject home = new MapFieldController.MapObject(55.75, 37.61, "Main St 5/7");
        // A slash inside the address must survive the round trip through the URI form.
        assertEquals("Main St 5/7", MapFieldController.MapObject.fromUri(home.toURI()).getAddress());

        EntryField location = field("ft_map");
        Node editor = location.getController().createCardEdit(location, new VBox());
        // The editor text holds an address line and a coordinates line. The saved value shows only
        // the coordinates, to seven decimal places.
        location.getController().setCardEditValue(location, editor, "Moscow, Russia\n55.75,37.61");
        location.getController().saveCardEdit(editor, location);
        assertEquals("55.7500000, 37.6100000", location.getStringValue());
    }
}
