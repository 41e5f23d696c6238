/*
 * Field controller for a computed field whose stored result is either a real number or text,
 * depending on the result type in the template's calc options. Display, sorting, raw text,
 * JavaScript value, chart type, report formatter and the SQL shadow column all branch on that
 * result type: numeric results read the real content and the rest read the string content. Unit
 * and custom-unit settings reuse the number field's JSON options class. The expression is edited
 * in a separate FXML pane that writes the options back through setCalcOptions.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.CalcEvaluator;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.controllers.CalcFieldPropertiesController;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.ScriptFieldFilter;
import com.ixvara.mementofx.reports.formatters.DoubleReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.IntReportFormatter;
import com.ixvara.mementofx.reports.formatters.TextReportFormatter;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.units.UnitMeasureCustomPropertyItem;
import com.ixvara.mementofx.units.UnitMeasurePropertyItem;
import com.ixvara.mementofx.utils.AlphanumComparator;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.units.NumberUnits;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.Format;
import java.text.NumberFormat;
import java.util.List;

import javafx.scene.Node;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.UnitFormat;

import org.apache.commons.lang3.ObjectUtils;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

public class CalcFieldController extends ScriptFieldControllerBase implements IIndexField, IFieldDoubleValue, ICalcValue, IFieldPropertiesEx {

    @Override
    public String getTitle() {
        return "field.type.calc";
    }

    @Override
    public String getCode() {
        return "ft_calc";
    }

    /**
     * Builds the display text. For a numeric result it formats the real value with a format built
     * from the result type and scale, then appends any string content on its own line. If a unit
     * is set, it returns only the value with its unit. A non-numeric result returns the string
     * content unchanged, which may be null.
     */
    protected String getCalcStringValue(EntryField field){
        CalcOptions options = getCalcOptions(field.getTemplate());

        if(options.isNumericResult()){
            StringBuilder str = new StringBuilder();
            Double realContent = field.getContent().getRealContent();
            if(realContent != null) {
                Format formatter = CalcOptions.createDoubleResultFormat(options.getResultType(), options.getRealScale(), field.getTemplate());

                if (options.isDateResult()){
                    // Date results are multiplied by 1000 before formatting, so a stored 2.5 is
                    // formatted as 2500.0.
                    realContent *= 1000;
                }

                NumberFieldController.NumberFieldJsonOptions numberOptions = getNumberJsonOptions(field.getTemplate());
                // Units apply only when the result format is a NumberFormat. This branch returns
                // at once, so any string content is left out of the text.
                if(formatter instanceof NumberFormat && numberOptions.isHaveUnit()){
                    NumberUnits unit = NumberUnits.getSafe(numberOptions.unit);
                        // A CUSTOM unit appends its free-text name after the formatted number; any
                        // other unit is formatted as a javax.measure Measure with that unit's
                        // symbol.
                        return unit == NumberUnits.CUSTOM
                                ? formatter.format(realContent) + " " + numberOptions.customUnit
                                : MeasureFormat.getInstance((NumberFormat)formatter, UnitFormat.getInstance()).format(Measure.valueOf(realContent.doubleValue(), unit.getUnit()));
                }

                str.append(formatter.format(realContent));
            }
            // String content is shown even for numeric results, and the newline is added only when
            // a number was written first.
            if(field.getContent().getStringContent() != null){
                if(str.length() >  0){
                    str.append("\n");
                }
                str.append(field.getContent().getStringContent());
            }
            return str.toString();
        }
        else{
            return field.getContent().getStringContent();
        }
    }

    @Override
    public String getStringValue(EntryField field) {
        return getCalcStringValue(field);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Both fields are judged by field1's template. Numeric values go through
        // ObjectUtils.compare, which sorts a null before any number; text uses the alphanumeric
        // comparator.
        CalcOptions options = getCalcOptions(field1.getTemplate());

        if(options.isNumericResult()){
            return ObjectUtils.compare(field1.getContent().getRealContent(), field2.getContent().getRealContent());
        }
        else{
            return AlphanumComparator.instance.compare(field1.getContent().getStringContent(), field2.getContent().getStringContent());
        }
    }

    protected NumberFieldController.NumberFieldJsonOptions getNumberJsonOptions(FieldTemplate template){
        // The cast holds because getJsonOptionsClass declares the number field's options class for
        // this controller.
        return (NumberFieldController.NumberFieldJsonOptions)getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return NumberFieldController.NumberFieldJsonOptions.class;
    }

    @Override
    public IFieldFilter getFilter() {
        return new ScriptFieldFilter();
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        CalcOptions calcOptions = getCalcOptions(template);
        return CalcOptions.createDoubleResultFormat(calcOptions.getResultType(), calcOptions.getRealScale(), template);
    }

    @Override
    public String getRawStringValue(EntryField fieldInstance) {
        if(isNumericResult(fieldInstance)) {
            Double val = getDoubleValue(fieldInstance);
            // A numeric result with no real value falls back to its string content.
            return val != null ? val.toString() : fieldInstance.getContent().getStringContent();
        }
        else{
            return fieldInstance.getContent().getStringContent();
        }
    }

    private boolean isNumericResult(EntryField field) {
        return isNumericResult(field.getTemplate());
    }

    public boolean isNumericResult(FieldTemplate template) {
        return getCalcOptions(template).isNumericResult();
    }

    @Override
    public IScriptEvaluator createEvaluator(FieldTemplate fieldTemplate) {
        return new CalcEvaluator(fieldTemplate);
    }

    @Override
    public boolean isPresentTemplateInScript(String expression, FieldTemplate template) {
        // This is a plain substring test for "#{" plus the escaped title plus "}", so the
        // reference is found anywhere in the expression text.
        return expression.contains(
                            "#{" + CalcEvaluator.escapeVariableName(template.getTitle()) + "}");
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return isNumericResult(field) ? getDoubleValue(field) : field.getContent().getStringContent();
    }

    @Override
    public String getIconId() {
        return "mdi2c-calculator-variant-outline";
    }

    @Override
    public String getPropertiesExTitle() {
        return "expression";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<CalcFieldPropertiesController> loader = new FXMLLoaderHelper<>("/views/calc_field_properties.fxml", new CalcFieldPropertiesController());
        // The pane's callback saves edited calc options back into this template.
        loader.getController().setScriptOptions(template, calcOptions -> setCalcOptions(template, calcOptions), fieldsGetter);
        return loader.getLayout();
    }

    @Override
    public boolean isSupportAggregationResultFormat() {
        return true;
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        CalcOptions fieldOptions = getCalcOptions(fieldTemplate);
        // REAL uses the configured scale and INT uses the integer formatter; every other result
        // type falls through to the text formatter.
        switch (fieldOptions.getResultType()){
            case CalcOptions.RESULT_TYPE_REAL:
                return new DoubleReportFormatter(fieldOptions.getRealScale());
            case CalcOptions.RESULT_TYPE_INT:
                return new IntReportFormatter();
        }
        return new TextReportFormatter();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(final FieldTemplate template, ILibraryFieldsGetter controller) {
        FieldPropertiesBuilder builder = new FieldPropertiesBuilder();
        NumberFieldController.NumberFieldJsonOptions numberJsonOptions = getNumberJsonOptions(template);

        // The unit item starts as null when no unit is set. Its callback reads the options again
        // before saving and clears the unit when the chosen value is not a NumberUnits.
        UnitMeasurePropertyItem unitMeasurePropertyItem = new UnitMeasurePropertyItem(
                numberJsonOptions.isHaveUnit() ? NumberUnits.getSafe(numberJsonOptions.unit) : null,
                o -> saveJsonOptions(template, getNumberJsonOptions(template).setUnit(o instanceof NumberUnits ? (NumberUnits)o : null))
                );
        builder.add(unitMeasurePropertyItem);
        // The custom-unit item is tied to the unit item's custom-selected property, and its text
        // is saved through the same options-saving path.
        builder.add(new UnitMeasureCustomPropertyItem(
                numberJsonOptions.customUnit,
                unitMeasurePropertyItem.isSelectedCustomUnitProperty(),
                s -> saveJsonOptions(template, getNumberJsonOptions(template).setCustomUnit(s))
                )
        );
        builder.addDescription(template).addColorize(template);
        return builder.build();
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return isNumericResult(template) ? ChartDataTable.ChartDataType.number : ChartDataTable.ChartDataType.string;
    }

    @Override
    public String getShadowType(FieldTemplate template) {
        // STRING maps to TEXT and REAL to REAL; any other result type gets an INTEGER column.
        int resultType = getCalcOptions(template).getResultType();
        if(resultType == CalcOptions.RESULT_TYPE_REAL) return "REAL";
        else if(resultType == CalcOptions.RESULT_TYPE_STRING) return "TEXT";
        else return "INTEGER";
    }

    @Override
    public void setShadowValue(int index, PreparedStatement insertStatement, EntryField fieldInstance) throws SQLException {
        int resultType = getCalcOptions(fieldInstance.getTemplate()).getResultType();
        if(resultType == CalcOptions.RESULT_TYPE_REAL){
            Double doubleValue = getDoubleValue(fieldInstance);
            if(doubleValue != null) insertStatement.setDouble(index, doubleValue);
            else insertStatement.setNull(index, Types.REAL);
        }
        else if(resultType == CalcOptions.RESULT_TYPE_STRING){
            // Text results are written by the base class.
            super.setShadowValue(index, insertStatement, fieldInstance);
        }
        else{
            Double doubleValue = getDoubleValue(fieldInstance);
            // The value is truncated toward zero before it is stored, so 3.9 is stored as 3 and
            // -3.9 as -3.
            if(doubleValue != null) insertStatement.setDouble(index, doubleValue.intValue());
            else insertStatement.setNull(index, Types.INTEGER);
        }
    }

    @Override
    public void parseSQLValue(EntryField instance, Object rawValue) throws IFieldParser.FieldParseException {
        // Numbers fill the real content and strings fill the string content. Any other value,
        // including null, leaves the content untouched.
        if(rawValue instanceof Number f){
            instance.getContent().setRealContent(f.doubleValue());
        }
        else if(rawValue instanceof String s){
            instance.getContent().setStringContent(s);
        }
    }
}
