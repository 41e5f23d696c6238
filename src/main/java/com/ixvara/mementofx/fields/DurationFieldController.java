/*
 * Defines the duration field type: a real-number field whose value is a count of milliseconds,
 * shown and edited in time units. The template options set the smallest and largest unit.
 * formatDurationLong turns milliseconds into text for cards and table cells, and DurationTextField
 * edits one text box per unit. The options are read from the template when an editor or column is
 * built, and the property sheet writes them back.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.DurationFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.ui.controls.DurationTextField;
import com.ixvara.mementofx.ui.table.DurationTableCell;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.NumberTableCell;
import com.ixvara.mementofx.utils.DateUtils;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.units.TimeUnits;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.controlsfx.control.PropertySheet;

/**
 * A length of time, stored as a real number of milliseconds and edited as days, hours, minutes
 * and seconds between the template's smallest and largest unit.
 */
public class DurationFieldController extends RealFieldController {

    public static class DurationFieldJsonOptions extends NumberFieldJsonOptions {
        /**
         * Defaults: minutes are the smallest unit shown and days the largest.
         */
        public TimeUnits minAccuracy = TimeUnits.MINUTE;
        public TimeUnits maxAccuracy = TimeUnits.DAY;
    }

    @Override
    public String getTitle() {
        return "field.type.duration";
    }

    @Override
    public String getCode() {
        return "ft_duration";
    }

    @Override
    public String getIconId() {
        return "mdi2t-timer-outline";
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return DurationFieldJsonOptions.class;
    }

    /**
     * The cast holds because getJsonOptionsClass names DurationFieldJsonOptions as the options
     * type.
     */
    private DurationFieldJsonOptions getDurationOptions(FieldTemplate template) {
        return (DurationFieldJsonOptions) getJsonOptions(template);
    }

    /**
     * Non-zero units from the largest down, e.g. "1 d 2 h 5 min"; "0 min" when every unit is zero.
     */
    public static String formatDurationLong(long millis, TimeUnits minAccuracy, TimeUnits maxAccuracy) {
        // The split keeps only units whose ordinal lies between the two accuracies, and parts is
        // read by unit ordinal. With MINUTE and DAY, 93,900,000 ms gives 1 day, 2 hours and 5
        // minutes. If minAccuracy's ordinal is above maxAccuracy's, no unit passes, the loop does
        // not run, and the result is "0" with the smallest unit.
        int[] parts = DateUtils.splitDurationByUnits(millis,
                u -> u.ordinal() >= minAccuracy.ordinal() && u.ordinal() <= maxAccuracy.ordinal());
        List<String> texts = new ArrayList<>();
        for (int i = maxAccuracy.ordinal(); i >= minAccuracy.ordinal(); i--) {
            if (parts[i] != 0) {
                texts.add(parts[i] + " " + unitTitle(TimeUnits.values()[i]));
            }
        }
        return texts.isEmpty() ? "0 " + unitTitle(minAccuracy) : String.join(" ", texts);
    }

    private static String unitTitle(TimeUnits unit) {
        // Titles are looked up under "short_duration_" plus the unit name in lower case, e.g.
        // "short_duration_day".
        return CommonStrings.getString("short_duration_" + unit.name().toLowerCase(Locale.ROOT));
    }

    @Override
    protected String formatNumber(FieldTemplate template, Number value) {
        DurationFieldJsonOptions options = getDurationOptions(template);
        // The value is cut to whole milliseconds by longValue before splitting, and a null value
        // formats as null.
        return value != null ? formatDurationLong(value.longValue(), options.minAccuracy, options.maxAccuracy) : null;
    }

    public DurationTextField createDurationEditTextFields(Double value, FieldTemplate template) {
        DurationFieldJsonOptions options = getDurationOptions(template);
        // A missing value opens the editor at zero.
        return new DurationTextField(options.minAccuracy, options.maxAccuracy, value != null ? value : 0);
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        return createDurationEditTextFields(getDoubleValue(field), field.getTemplate());
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        DurationTextField durationField = (DurationTextField) editNode;
        // Only when every unit box is blank is the value saved as null. One box holding "0" stores
        // zero milliseconds instead of clearing the field.
        boolean empty = durationField.getTextFields().stream().allMatch(t -> t.getText() == null || t.getText().isBlank());
        setDoubleValue(field, empty ? null : durationField.getValue());
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        // A Number is used as it is. Other values are parsed from their text, falling back to 0,
        // and null also becomes 0. For example "abc" sets the editor to 0 ms.
        double millis = value instanceof Number ? ((Number) value).doubleValue()
                : value != null ? org.apache.commons.lang3.math.NumberUtils.toDouble(value.toString(), 0) : 0;
        ((DurationTextField) editNode).setValue(millis);
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty valid) {
        // No validity binding is made here, which false reports to the caller.
        return false;
    }

    @Override
    public Control getControlForValidationDecorator(Node node) {
        List<TextField> fields = ((DurationTextField) node).getTextFields();
        // Validation marks go on the first unit box, and there is none when the editor has no
        // boxes.
        return fields.isEmpty() ? null : fields.get(0);
    }

    @Override
    public void setEditFieldChangeListener(Node editView, EntryField field, Callback<EntryField, Void> listener) {
        ((DurationTextField) editView).getTextFields().forEach(t -> t.textProperty().addListener((o, ov, nv) -> listener.call(field)));
    }

    @Override
    protected boolean isShowIncDecButtons(NumberFieldJsonOptions options) {
        return false;
    }

    @Override
    protected boolean isHaveMeasures() {
        return false;
    }

    @Override
    public IFieldFilter getFilter() {
        return new DurationFieldFilter();
    }

    @Override
    public NumberTableCell<Entry> createTableCell(FieldTemplate field) {
        // createTableColumn below builds a DurationTableCell itself rather than calling this.
        throw new UnsupportedOperationException("Duration columns use DurationTableCell");
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        // The options are read once here, so a column keeps the units it was built with until it
        // is created again.
        DurationFieldJsonOptions options = getDurationOptions(field);
        FieldTableColumn<Double> column = new FieldTableColumn<>(field);
        // The cell value is the stored millisecond count as a Double, or null for an empty field.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getDoubleValue(param.getValue().getField(field.getUuid()))));
        column.setCellFactory(param -> new DurationTableCell<>(options.minAccuracy, options.maxAccuracy,
                TextUtils.creteStringConverter(v -> formatNumber(field, v))));
        // A committed table edit stores the new millisecond value through setDoubleValue.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> setDoubleValue(inst, v)));
        return column;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // The two unit choices are appended after the properties of the real-number field.
        List<PropertySheet.Item> items = new ArrayList<>(super.getFieldProperties(template, controller));
        DurationFieldJsonOptions options = getDurationOptions(template);
        items.add(accuracyProperty("duration_min_accuracy", template, options.minAccuracy, (o, u) -> o.minAccuracy = u));
        items.add(accuracyProperty("duration_max_accuracy", template, options.maxAccuracy, (o, u) -> o.maxAccuracy = u));
        return items;
    }

    private SingleChoiceFieldPropertyItem accuracyProperty(String name, FieldTemplate template, TimeUnits value,
                                                                     BiConsumer<DurationFieldJsonOptions, TimeUnits> setter) {
        return new SingleChoiceFieldPropertyItem(name, TimeUnits.class, value, u -> {
            // The options are read from the template again when a choice is made, so the save
            // starts from the options stored now rather than from the copy read when the sheet was
            // built.
            DurationFieldJsonOptions options = getDurationOptions(template);
            setter.accept(options, u);
            saveJsonOptions(template, options);
        }, FXCollections.observableArrayList(TimeUnits.values()),
                TextUtils.creteStringConverter(u -> CommonStrings.getString("duration_" + u.name().toLowerCase(Locale.ROOT))));
    }
}
