/*
 * Implements the integer field type on top of the shared number-field behaviour. Entry values are
 * read and written through the int slot of a field's content, edited in an integer text box, and
 * bound to an INTEGER shadow column. The default value lives in the template's content: the int
 * slot holds the start number, and the string slot holds "auto", "prev" or nothing.
 * DefaultIntValue reads and writes that pair, createDefaultEmptyContent turns it into new entry
 * content, and getFieldProperties exposes it alongside display options stored as number JSON
 * options.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.IntFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.IntReportFormatter;
import com.ixvara.mementofx.ui.controls.IntegerTextField;
import com.ixvara.mementofx.ui.table.IntTableCell;
import com.ixvara.mementofx.ui.table.NumberTableCell;
import com.ixvara.mementofx.units.UnitMeasureCustomPropertyItem;
import com.ixvara.mementofx.units.UnitMeasurePropertyItem;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.units.NumberUnits;

import java.io.Serializable;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.Format;
import java.text.NumberFormat;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;

public class IntFieldController extends NumberFieldController {
    @Override
    public String getTitle() {
        return "field.type.int";
    }

    @Override
    public String getCode() {
        return "ft_int";
    }

    @Override
    protected Number getNumberValue(EntryField field) {
        return field.getContent().getIntContent();
    }

    @Override
    protected TextInputControl createTextInputControl(EntryField field) {
        // The text box is seeded with the raw string form of the stored value, as produced by the
        // parent controller.
        return new IntegerTextField(getRawStringValue(field));
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // The cast relies on the edit node holding the IntegerTextField created by
        // createTextInputControl; another control type would throw ClassCastException.
        IntegerTextField textField = (IntegerTextField) getTextInputControl(node);
        field.getContent().setIntContent(textField.getIntValue());
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // A template without a start number has no default, so new entries start empty.
        if (template.getContent().getIntContent() == null) {
            return content;
        }
        // Constructed only after the null check above, because the DefaultIntValue constructor
        // unboxes the int slot.
        DefaultIntValue defValue = new DefaultIntValue(template.getContent());

        content.setIntContent(defValue.startInt);
        // Autoincrement continues from the largest value already stored for this template. For
        // example, a max of 7 gives 8, while a max of 0 or less with start 5 gives 6.
        if (defValue.autoincrement) {
                int maxValue = ModelUtils.getMaxIntContentByTemplate(template);
                content.setIntContent(maxValue > 0 ? maxValue + 1 : defValue.startInt + 1);
            } else {
            // "Previous" copies the value of the last entry's field, falling back to the start
            // number when no entry exists yet.
            if (defValue.previous) {
                EntryField lastField = ModelUtils.getLastEntryField(template);
                content.setIntContent(lastField != null ? lastField.getContent().getIntContent() : Integer.valueOf(defValue.startInt));
            } else {
                content.setIntContent(defValue.startInt);
            }
        }
        return content;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new IntFieldParser();
    }

    /**
     * Mutable view of the template's default pair (start number plus special mode); each setter
     * writes both slots back at once through save.
     */
    public static class DefaultIntValue implements Serializable {
        private int startInt;
        private boolean autoincrement;
        private boolean previous;

        /**
         * Used when the template has no default yet: start 0 and no special mode.
         */
        public DefaultIntValue() {}

        public DefaultIntValue(FieldContent content) {
            // Unboxes the int slot, so callers must check it for null first, as getDefaultIntValue
            // and createDefaultEmptyContent do.
            startInt = content.getIntContent();
            // Only the exact strings "auto" and "prev" switch a mode on, and a string cannot equal
            // both, so at most one flag is set.
            autoincrement = StringUtils.equals("auto", content.getStringContent());
            previous      = StringUtils.equals("prev", content.getStringContent());
        }

        /**
         * Writes the start number and the mode marker together; clearing the string slot is what
         * turns a former mode off.
         */
        public void save(FieldTemplate template) {
            FieldContent content = template.getContent();
            content.setIntContent(startInt);
            if (autoincrement) {
                content.setStringContent("auto");
            } else if (previous){
                content.setStringContent("prev");
            } else {
                content.setStringContent(null);
            }
        }

        /**
         * The Integer is unboxed into startInt, so a null value would fail here.
         */
        public void setIntAndSave(FieldTemplate template, Integer value) {
            this.startInt = value;
            save(template);
        }

        /**
         * Both flags are derived from a single enum value, so at most one is set and NONE clears
         * both.
         */
        public void setSpecialValueAndSave(FieldTemplate template, DefSpecialValuesTypes specialValuesType) {
            this.autoincrement = specialValuesType == DefSpecialValuesTypes.AUTO;
            this.previous      = specialValuesType == DefSpecialValuesTypes.PREV;
            save(template);
        }

        public DefSpecialValuesTypes getSpecialValue() {
            return autoincrement ? DefSpecialValuesTypes.AUTO : previous ? DefSpecialValuesTypes.PREV : DefSpecialValuesTypes.NONE;
        }
    }

    /**
     * Empty when no start number is configured, which is how the property sheet tells "no default"
     * apart from a default of 0.
     */
    private Optional<DefaultIntValue> getDefaultIntValue(FieldTemplate template) {
        return template.getContent().getIntContent() != null ? Optional.of(new DefaultIntValue(template.getContent())) : Optional.empty();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        Optional<DefaultIntValue> defaultIntValue = getDefaultIntValue(template);
        NumberFieldJsonOptions numberJsonOptions = getNumberJsonOptions(template);

        FieldPropertiesBuilder builder = new FieldPropertiesBuilder()
                .addHint(template)
                .add("defaultValue", String.class, defaultIntValue.isPresent() ? String.valueOf(defaultIntValue.get().startInt) : null,  s -> {
                    // The callback re-reads the template instead of reusing the object captured
                    // when the sheet was built, so it sees changes saved since then by the
                    // special-mode item.
                    DefaultIntValue defaultIntValue1 = getDefaultIntValue(template).orElse(new DefaultIntValue());
                    // Numeric text is truncated to an int, so "12.7" is stored as 12.
                    if (NumberUtils.isNumber(s)) {
                        defaultIntValue1.setIntAndSave(template, NumberUtils.createNumber(s).intValue());
                    } else {
                        // Non-numeric text such as an empty field clears the default when no mode
                        // is active. With autoincrement or previous active, it stores 0 instead,
                        // because a null int slot would make the mode unreadable by
                        // getDefaultIntValue.
                        if (defaultIntValue1.getSpecialValue() == DefSpecialValuesTypes.NONE) {
                            template.getContent().setIntContent(null);
                        } else {
                            defaultIntValue1.setIntAndSave(template, 0);
                        }
                    }
                }
                ).add("defaultSpecial", DefSpecialValuesTypes.class, defaultIntValue.isPresent() ? defaultIntValue.get().getSpecialValue() : DefSpecialValuesTypes.NONE,
                        s -> getDefaultIntValue(template).orElse(new DefaultIntValue()).setSpecialValueAndSave(template, s))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .add("thousandsSeparator", Boolean.class, numberJsonOptions.groupSeparator, s -> saveJsonOptions(template, getNumberJsonOptions(template).setGroupSeparator(s)))
                .add("calc", Boolean.class, numberJsonOptions.showCalc, s->saveJsonOptions(template, getNumberJsonOptions(template).setShowCalc(s)))
                .add("up_down_value", Integer.class, (int)numberJsonOptions.incDelta, s -> saveJsonOptions(template, getNumberJsonOptions(template).setIncDelta(s.intValue())))
        ;
        addValidationProperty(builder, template);

        // The unit item starts with the stored unit only when the options report one. Its callback
        // stores the chosen NumberUnits, and any other selection clears the unit.
        UnitMeasurePropertyItem unitMeasurePropertyItem = new UnitMeasurePropertyItem(numberJsonOptions.isHaveUnit() ? NumberUnits.getSafe(numberJsonOptions.unit) : null,
                o -> saveJsonOptions(template, getNumberJsonOptions(template).setUnit((o instanceof NumberUnits) ? (NumberUnits)o : null) ));
        builder.add(unitMeasurePropertyItem);
        // Receives the unit item's custom-unit selection property, which ties the custom text item
        // to the choice made in the unit item.
        builder.add(new UnitMeasureCustomPropertyItem(numberJsonOptions.customUnit, unitMeasurePropertyItem.isSelectedCustomUnitProperty(), s -> saveJsonOptions(template, getNumberJsonOptions(template).setCustomUnit(s)) ));

        return builder.addDescription(template)
                .addColorize(template)
                .build();
    }

    /**
     * toString returns the localized title, so a chooser that renders values through toString
     * shows the translated text.
     */
    private enum DefSpecialValuesTypes {
        NONE("none"),
        AUTO("field.int.autoincrement"),
        PREV("field.int.previous");

        private String title;

        DefSpecialValuesTypes(String title){
            // The title is looked up once, when the enum class is initialized.
            this.title = CommonStrings.getString(title);
        }

        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    protected void setNumberToInputControl(TextInputControl inputControl, Number value) {
        // intValue drops any fraction, so 3.9 is shown as "3".
        inputControl.setText(String.valueOf(value.intValue()));
    }

    @Override
    public void setDoubleValue(EntryField field, Double value) {
        // A null value clears the field, and fractions are truncated, so 7.8 is stored as 7.
        field.getContent().setIntContent(value != null ? value.intValue() : null);
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new IntReportFormatter();
    }

    @Override
    public NumberTableCell<Entry> createTableCell(FieldTemplate field) {
        // Each cell formats its number through formatNumber with this template's settings.
        return new IntTableCell<>(TextUtils.creteStringConverter(number -> formatNumber(field, number)));
    }

    @Override
    public Object getObjectValue(EntryField field) {
        return getNumberValue(field);
    }

    @Override
    public String getIconId() {
        return "mdi2n-numeric-10-box-outline";
    }

    @Override
    public String getShadowType(FieldTemplate template) {
        return "INTEGER";
    }

    @Override
    public void setShadowValue(int columnIndex, PreparedStatement update, EntryField instance) throws SQLException {
        update.setInt(columnIndex, instance.getContent().getIntContent());
    }

    /**
     * Non-numeric values, including null, leave the content unchanged, and floating values are
     * truncated.
     */
    @Override
    public void parseSQLValue(EntryField instance, Object value) throws IFieldParser.FieldParseException {
        if (value instanceof Number) {
            instance.getContent().setIntContent(((Number) value).intValue());
        }
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        // HALF_UP replaces the format's default half-even rounding, so 2.5 is shown as 3 rather
        // than 2. Grouping follows the thousands-separator option.
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        NumberFieldJsonOptions options = getNumberJsonOptions(template);
        numberFormat.setGroupingUsed(options.groupSeparator);
        return numberFormat;
    }
}
