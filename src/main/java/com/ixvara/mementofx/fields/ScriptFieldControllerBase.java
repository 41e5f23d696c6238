/*
 * Serves as the base for field types whose value is computed by a script. The calculation settings
 * are stored as CalcOptions JSON in the template's string content. Subclasses supply the evaluator
 * and the check for whether a template name appears in the script. A computed value may sit in the
 * numeric real content or in the string content, and both emptiness and color read both places.
 * The card edit node is a Label, and table columns get colored label cells when value colorizing
 * is enabled for the template.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.ColorUtils;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;

public abstract class ScriptFieldControllerBase extends FieldControllerBase implements IColoredField, ICalendarField {
    private static final Logger log = Logger.getLogger(ScriptFieldControllerBase.class.getName());

    public abstract IScriptEvaluator createEvaluator(FieldTemplate template);
    public CalcOptions getCalcOptions(FieldTemplate template){
        // A null or empty string content gives createDefaultCalcOptions, which subclasses can
        // override. Otherwise Gson parses the JSON, and malformed JSON makes Gson throw.
        return StringUtils.isEmpty(template.getContent().getStringContent()) ? createDefaultCalcOptions() : ModelUtils.gson.fromJson(template.getContent().getStringContent(), CalcOptions.class);
    }

    protected CalcOptions createDefaultCalcOptions(){ return new CalcOptions(); }

    protected void setCalcOptions(FieldTemplate template, CalcOptions calcOptions){
        template.getContent().setStringContent(ModelUtils.gson.toJson(calcOptions));
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // A value counts as empty only when the real content is null and the string content is
        // null or "".
        return field.getContent().getRealContent() == null && StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ((Label)node).setText(value != null ? value.toString() : null);
    }

    @Override
    public Integer getColor(EntryField field) {
        // A numeric result takes priority and is truncated to an int used as the packed color.
        // Otherwise the string goes through Color.web, e.g. "#ff0000" or "red". An unparseable
        // string logs a warning and returns null, and a null string also gives null.
        if(field.getContent().getRealContent() != null)
            return field.getContent().getRealContent().intValue();

        String hexColor = field.getStringValue();
        try {
            return hexColor != null ? ColorUtils.colorToInt(Color.web(hexColor)) : null;
        }
        catch (Exception e){
            log.log(Level.WARNING, "Can't parse color from " + hexColor);
            return null;
        }
    }

    public abstract boolean isPresentTemplateInScript(String templateName, FieldTemplate template);

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        return Arrays.asList(CalendarRoles.DURATION_HOUR, CalendarRoles.DURATION_MIN);
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT, FieldUsage.USAGE_IN_STATUS, FieldUsage.HIDDEN};
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> function) {
        return true;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        // The base column is reused, and only its cell factory is replaced when colorizing is on.
        FieldTableColumn<String> column = (FieldTableColumn<String>) super.createTableColumn(field, library);

        if(field.getController().getFieldValueColorize(field).isEnabled()) {
            column.setCellFactory(entryTableColumn -> new TableCell<Entry, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    // Cells are reused, so empty rows and empty strings must clear both graphic
                    // and text. Values are shown through a Label so colorize can style it, and
                    // text is set to null so the value is not drawn twice.
                    if (empty == false && StringUtils.isNotEmpty(item)) {
                        Label label = new Label(item);
                        FieldTableColumn.colorize(this, label);

                        setGraphic(label);
                        setText(null);
                    } else {
                        setGraphic(null);
                        setText(null);
                    }
                }
            });
        }

        return column;
    }
}
