/*
 * Specializes the number field for floating-point values kept in the content's real slot. The
 * editor is a DoubleTextField using a shared NumberFormat with up to 100 fraction digits, while
 * formatted output rounds half-up to at most 20 fraction digits. It overrides the
 * NumberFieldController hooks that read the value, build and fill the input control and build the
 * display format. Each property setter for separators, calculator, step and units reads the JSON
 * options from the template again before changing its one setting and saving, so it does not undo
 * another setting saved since the sheet was built.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.RealFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.reports.formatters.DoubleReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.controls.DoubleTextField;
import com.ixvara.mementofx.ui.table.NumberTableCell;
import com.ixvara.mementofx.ui.table.RealTableCell;
import com.ixvara.mementofx.units.UnitMeasureCustomPropertyItem;
import com.ixvara.mementofx.units.UnitMeasurePropertyItem;
import com.ixvara.mementofx.utils.NumberUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.units.NumberUnits;

import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

import org.controlsfx.control.PropertySheet;

public class RealFieldController extends NumberFieldController {

    /**
     * Static and shared by every instance, built once with the default locale when the class
     * loads.
     */
    public static NumberFormat format;
    static{
        format = NumberFormat.getInstance();
        // Lifts NumberFormat's usual limit of 3 fraction digits, so editor text and default values
        // are not cut short.
        format.setMaximumFractionDigits(100);
    }

    @Override
    public String getTitle() {
        return "field.type.real";
    }

    @Override
    public String getCode() {
        return "ft_real";
    }

    @Override
    protected DecimalFormat getDecimalFormatter(FieldTemplate fieldTemplate) {
        DecimalFormat decimalFormatter = super.getDecimalFormatter(fieldTemplate);
        // HALF_UP replaces DecimalFormat's default HALF_EVEN, so a value exactly halfway rounds
        // away from zero at the last shown digit.
        decimalFormatter.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormatter.setMaximumFractionDigits(20);
        return decimalFormatter;
    }

    @Override
    protected Number getNumberValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    protected TextInputControl createTextInputControl(EntryField field) {
        // The editor parses and shows text with the shared 100-digit format, not the 20-digit
        // display formatter.
        return new DoubleTextField(getNumberValue(field), format);
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        DoubleTextField textField = (DoubleTextField) getTextInputControl(editNode);
        // Saving goes through setDoubleValue, so a subclass that overrides it also changes what
        // the editor stores.
        setDoubleValue(field, textField.getDoubleValue());
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate field) {
        FieldContent c = new FieldContent();
        //copy default value
        c.setRealContent(field.getContent().getRealContent());
        return c;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new RealFieldParser();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        NumberFieldJsonOptions jsonOptions = getNumberJsonOptions(template);
        // The default value is edited as text: it is formatted with the shared format for display
        // and parsed back to a double when changed.
        FieldPropertiesBuilder readonly = new FieldPropertiesBuilder()
                .addHint(template)
                .add("defaultValue", String.class, (template.getContent().getRealContent() != null ? format.format(template.getContent().getRealContent()) : null),
                        (o) -> template.getContent().setRealContent(NumberUtils.parseDoubleSafe(o)))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .add("thousandsSeparator", Boolean.class, jsonOptions.groupSeparator,
                        (val) ->  saveJsonOptions(template, getNumberJsonOptions(template).setGroupSeparator(val)))
                .add("calc", Boolean.class, jsonOptions.showCalc,
                        (val) ->  saveJsonOptions(template, getNumberJsonOptions(template).setShowCalc(val)))
                .add("up_down_value", Double.class, jsonOptions.incDelta,
                        (val) ->  saveJsonOptions(template, getNumberJsonOptions(template).setIncDelta(val)));

        // The validation entry comes after the display options and before the unit entries.
        addValidationProperty(readonly, template);

        if(isHaveMeasures()) {
            // The picker shows a stored unit only when the options record one; any choice that is
            // not a NumberUnits value saves a null unit.
            UnitMeasurePropertyItem unitMeasurePropertyItem = new UnitMeasurePropertyItem(jsonOptions.isHaveUnit() ? NumberUnits.getSafe(jsonOptions.unit) : null,
                    (o) -> saveJsonOptions(template,
                            getNumberJsonOptions(template).setUnit(o instanceof NumberUnits? (NumberUnits)o:null)));

            readonly.add(unitMeasurePropertyItem);
            // The custom unit entry is tied to the picker's custom-unit selection and saves its
            // text into the options separately.
            readonly.add(new UnitMeasureCustomPropertyItem(jsonOptions.customUnit, unitMeasurePropertyItem.isSelectedCustomUnitProperty(),
                    (s) -> saveJsonOptions(template, getNumberJsonOptions(template).setCustomUnit(s))
            ));
        }

        // Description and colorize entries always come last, after the optional unit entries.
        readonly.addDescription(template)
                .addColorize(template);

        return readonly.build();
    }

    /* Whether the unit of measure properties are offered for this field type. */
    protected boolean isHaveMeasures() {
        return true;
    }

    @Override
    public boolean isSupportAggregationResultFormat() {
        return true;
    }

    @Override
    protected void setNumberToInputControl(TextInputControl inputControl, Number number) {
        ((DoubleTextField)inputControl).setNumberValue(number);
    }

    @Override
    public void setDoubleValue(EntryField field, Double value) {
        field.getContent().setRealContent(value);
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        // Reports use 20 fraction digits, the same limit as the display formatter.
        return new DoubleReportFormatter(20);
    }

    @Override
    public NumberTableCell<Entry> createTableCell(FieldTemplate fieldTemplate) {
        // Table cells format through formatNumber for this template rather than through the shared
        // editor format.
        return new RealTableCell<>(TextUtils.creteStringConverter((v) -> formatNumber(fieldTemplate, v)));
    }

    @Override
    public Object getObjectValue(EntryField field) {
        return getNumberValue(field);
    }

    @Override
    public String getIconId() {
        return "mdi2c-counter";
    }

    @Override
    public String getShadowType(FieldTemplate field) {
        return "REAL";
    }

    @Override
    public void setShadowValue(int index, PreparedStatement st, EntryField field) throws SQLException {
        // Writes the stored real value into the REAL shadow column at the given parameter index.
        st.setDouble(index, field.getContent().getRealContent());
    }

    @Override
    public void parseSQLValue(EntryField field, Object object) throws IFieldParser.FieldParseException {
        if(object instanceof Number){
            // Values that are not numbers are ignored, leaving the content unchanged.
            field.getContent().setRealContent(((Number)object).doubleValue());
        }
    }

}
