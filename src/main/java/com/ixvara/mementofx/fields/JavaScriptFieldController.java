/*
 * Implements a field type whose value a JavaScript evaluator computes for each entry, keeping a
 * numeric result in the real content and a text result in the string content. Sorting, chart
 * export, the double value and the object value all read these two slots, and the number takes
 * priority where both can apply. Two extra property pages edit the field: the script page comes
 * from this controller, and nextFieldPropertiesEx chains a libraries page. Both pages save their
 * edits back onto the template through setCalcOptions.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.controllers.JavaScriptFieldLibrariesController;
import com.ixvara.mementofx.controllers.JavaScriptFieldPropertiesController;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.ScriptFieldFilter;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.script.JavaScriptFieldEvaluator;
import com.ixvara.mementofx.utils.AlphanumComparator;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;

import javafx.scene.Node;

import org.apache.commons.lang3.ObjectUtils;
import org.controlsfx.control.PropertySheet;

public class JavaScriptFieldController extends ScriptFieldControllerBase implements IFieldPropertiesEx, ICalcValue, IFieldDoubleValue {

    /**
     * Each call builds a new evaluator bound to the given template. The evaluator is not cached
     * here.
     */
    @Override
    public IScriptEvaluator createEvaluator(FieldTemplate fieldTemplate) {
        return new JavaScriptFieldEvaluator(fieldTemplate);
    }

    @Override
    public String getTitle() {
        return "field.type.js";
    }

    @Override
    public String getCode() {
        return "ft_script";
    }

    @Override
    public String getStringValue(EntryField field) {
        return field.getContent().getStringContent();
    }

    /**
     * ObjectUtils.compare sorts a null number before any non-null number, so entries without a
     * numeric result come first. When both numbers are equal or both are null, the string content
     * breaks the tie with alphanumeric ordering, so "item2" sorts before "item10".
     */
    @Override
    public int compare(EntryField field1, EntryField field2) {
        int c = ObjectUtils.compare(field1.getContent().getRealContent(), field2.getContent().getRealContent());
        if(c == 0) {
            c = AlphanumComparator.instance.compare(field1.getContent().getStringContent(), field2.getContent().getStringContent());
        }
        return c;
    }

    /**
     * Builds new CalcOptions directly rather than starting from the base class defaults, so only
     * the result type is set here.
     */
    @Override
    protected CalcOptions createDefaultCalcOptions() {
        CalcOptions calcOptions = new CalcOptions();
        calcOptions.setResultType(4);
        return calcOptions;
    }

    @Override
    public String getPropertiesExTitle() {
        return "script";
    }

    /**
     * The FXML view gets an explicitly created controller instance. The callback stores each
     * edited CalcOptions on the template, so changes made on this page persist through
     * setCalcOptions.
     */
    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<JavaScriptFieldPropertiesController> loader = new FXMLLoaderHelper<JavaScriptFieldPropertiesController>("/views/calc_field_properties.fxml",
                new JavaScriptFieldPropertiesController());
        loader.getController().setScriptOptions(template, calcOptions -> setCalcOptions(template, calcOptions), fieldsGetter);
        return loader.getLayout();
    }

    /**
     * Matches the field title only when it appears quoted, ignoring case. With the title "Price",
     * field('price') and field("PRICE") match, but a bare price does not.
     */
    @Override
    public boolean isPresentTemplateInScript(String expression, FieldTemplate template) {
        String lTitle = template.getTitle().toLowerCase();
        String lExpression = expression.toLowerCase();
        return lExpression.contains("'" + lTitle + "'") || lExpression.contains("\"" + lTitle + "\"");
    }

    /**
     * Returns a new anonymous page object on each call. It shares this controller's calc options
     * through the enclosing instance.
     */
    @Override
    public IFieldPropertiesEx nextFieldPropertiesEx() {
        return new IFieldPropertiesEx() {
            @Override
            public String getPropertiesExTitle() {
                return "trigger.js_libraries";
            }

            @Override
            public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
                FXMLLoaderHelper<JavaScriptFieldLibrariesController> loader = new FXMLLoaderHelper<>("/views/javascript_field_libraries.fxml");
                // Reads the template's current options, replaces only the library list and writes
                // the result back, so the script settings made on the other page are kept.
                loader.getController().init(template, libs -> JavaScriptFieldController.this.setCalcOptions(template, JavaScriptFieldController.this.getCalcOptions(template).setLibs(libs)));
                return loader.getLayout();
            }

            @Override
            public boolean isExpandedExNode() {
                return false;
            }
        };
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
        return DecimalFormat.getInstance();
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.number;
    }

    /**
     * Prefers the numeric result and falls back to the text when no number was produced.
     */
    @Override
    public Object getObjectValue(EntryField field) {
        return field.getContent().getRealContent() != null ? field.getContent().getRealContent() : field.getContent().getStringContent();
    }

    @Override
    public String getIconId() {
        return "mdi2l-language-javascript";
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        return new FieldPropertiesBuilder()
                .addDescription(template)
                .addColorize(template)
                .build();
    }

    @Override
    public String getShadowType(FieldTemplate template) {
        return "NUMERIC";
    }

    /**
     * A String result fills only the string content, and any Number is widened to double into the
     * real content. Any other type, including null, leaves the field content unchanged.
     */
    @Override
    public void parseSQLValue(EntryField instance, Object result) throws IFieldParser.FieldParseException {
        if (result instanceof String) {
            instance.getContent().setStringContent((String) result);
        }
        else if (result instanceof Number) {
            double d = ((Number)result).doubleValue();
            instance.getContent().setRealContent(d);
        }
    }

}
