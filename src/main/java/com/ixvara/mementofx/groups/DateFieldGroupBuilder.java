/*
 * Turns a date field's value into one group key chosen by the option, a type name such as MONTH
 * that is read without regard to case. It also turns keys back into titles. Keys are built so that
 * their text order is their time order, which the sorted map in IFieldGroupBuilder.group relies
 * on. The option editor hands the chosen type back through the saver in upper case, and parseType
 * falls back to MONTH for any other option, null included.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.IsoFields;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

/**
 * Groups entries by the day, week, month, quarter or year of a date field (MONTH by default).
 * "NONE" keeps every distinct date apart.
 */
public class DateFieldGroupBuilder implements IFieldGroupEnumeratedBuilder {

    /**
     * The order matters: getGroupTypesWithEmpty lists the names in this order, and
     * createGroupOptionNode drops the first one, NONE, by position.
     */
    public enum DateGroupType { NONE, DAY, WEEK, MONTH, QUARTER, YEAR }

    public static DateGroupType parseType(String option) {
        // equalsIgnoreCase never matches a null option, so null and unknown text both give MONTH.
        return Stream.of(DateGroupType.values()).filter(t -> t.name().equalsIgnoreCase(option)).findFirst().orElse(DateGroupType.MONTH);
    }

    @Override
    public List<String> getGroupTypesWithEmpty() {
        // Lower-case names in enum order, so none comes first as the interface requires.
        return Stream.of(DateGroupType.values()).map(t -> t.name().toLowerCase()).collect(Collectors.toList());
    }

    @Override
    public StringConverter<String> createGroupTypesStringConverter() {
        // A code such as week reads its text from the key group.date.week.
        return TextUtils.creteStringConverter(s -> CommonStrings.getString("group.date." + s.toLowerCase()));
    }

    @Override
    public Node createGroupOptionNode(String option, Consumer<String> saver) {
        ChoiceBox<String> choice = new ChoiceBox<>(FXCollections.observableArrayList(
                getGroupTypesWithEmpty().subList(1, DateGroupType.values().length)));
        choice.setConverter(createGroupTypesStringConverter());
        // An unknown option shows as month. The listener is added after this line, so the first
        // selection does not call the saver.
        choice.getSelectionModel().select(parseType(option).name().toLowerCase());
        // Saves in upper case; parseType ignores case, so either form reads back.
        choice.valueProperty().addListener((o, ov, nv) -> saver.accept(nv.toUpperCase()));
        return choice;
    }

    /**
     * Sortable keys: "2024-03-15" (day), "2024-W11" (week), "2024-03" (month), "2024-Q1" (quarter),
     * "2024" (year); NONE uses the epoch milliseconds padded to sort.
     */
    @Override
    public List<String> getGroupKeys(EntryField field, String option) {
        // Requires a date-based controller. A field without a date value joins no group.
        Date date = ((DateBaseFieldController<?>) field.getController()).getDateValue(field);
        if (date == null) {
            return Collections.emptyList();
        }
        // The calendar day is taken in the system time zone, so one instant may fall into
        // different groups under different zones.
        LocalDate d = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        String key = switch (parseType(option)) {
            // Zero-padded to 20 digits so that text order matches number order: 1000 becomes
            // 00000000000000001000, which sorts before 00000000000000020000.
            case NONE -> String.format("%020d", date.getTime());
            case DAY -> d.toString();
            // Uses the ISO week-based year, so days near the turn of the year can carry the
            // neighbouring year. %02d writes week 5 as W05, so it sorts before W12.
            case WEEK -> String.format("%d-W%02d", d.get(IsoFields.WEEK_BASED_YEAR), d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            case MONTH -> String.format("%d-%02d", d.getYear(), d.getMonthValue());
            // Quarter numbers run from 1 to 4, single digits, so no padding is needed.
            case QUARTER -> d.getYear() + "-Q" + d.get(IsoFields.QUARTER_OF_YEAR);
            case YEAR -> String.valueOf(d.getYear());
        };
        return Collections.singletonList(key);
    }

    @Override
    public String getGroupTitle(FieldTemplate template, String key, String option) {
        // The empty key is the group of entries without a value, and its title stays empty.
        if (key.isEmpty()) {
            return key;
        }
        return switch (parseType(option)) {
            // Rebuilds a field holding this time and lets the controller format it as it would any
            // field; Long.parseLong reads the zero-padded key directly.
            case NONE -> template.getController().getStringValue(dateField(template, Long.parseLong(key)));
            case DAY -> LocalDate.parse(key).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
            // Appending day 01 lets the month key parse as a date. LLLL prints the stand-alone
            // month name in the default locale.
            case MONTH -> LocalDate.parse(key + "-01").format(DateTimeFormatter.ofPattern("LLLL yyyy"));
            case WEEK, QUARTER, YEAR -> key;
        };
    }

    /**
     * A field made only so getGroupTitle can format a time through the controller.
     */
    private static EntryField dateField(FieldTemplate template, long time) {
        EntryField field = EntryField.createDefault(template);
        ((DateBaseFieldController<?>) template.getController()).saveDateValue(field, new Date(time));
        return field;
    }

}
