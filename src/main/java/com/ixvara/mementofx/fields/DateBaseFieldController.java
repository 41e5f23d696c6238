/*
 * Stores a date in an entry field's string content as decimal milliseconds since the epoch. It
 * converts that value to display text, doubles, calculation seconds, JavaScript Date objects,
 * editor values and database shadow columns. Subclasses supply the editor type T through
 * createEditDateValue, the text through formatDate and formatShortDate, and flags that decide
 * which format choices the property sheet offers. The template's int content selects an empty
 * default or the current time. Its JSON options hold optional patterns that fall back to shared
 * locale formats when blank. Selectable date patterns are read once from a bundled JSON resource
 * keyed by locale string and cached statically.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.TableCell;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public abstract class DateBaseFieldController<T extends Temporal> extends FieldControllerBase implements IFieldDoubleValue, IIndexField, ICalcValue, IImportedField {
    /**
     * These shared locale formats are used whenever a template has no pattern of its own; they are
     * built once at class load, so they follow the default locale of that moment.
     */
    private static DateFormat fullDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
    private static DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Stored in the template's int content; isDefaultNow treats any value other than
     * DEFAULT_VALUE_NOW as having no default.
     */
    public static final int DEFAULT_VALUE_NULL = 1;
    public static final int DEFAULT_VALUE_NOW = 2;

    @Override
    public boolean isEmptyValue(EntryField field) {
        // A null or empty string means no date; any other content is expected to parse as a
        // millisecond count.
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public String getStringValue(EntryField field){
        // Uses the template's long pattern, or the full locale format when none is set; an empty
        // field gives null rather than text.
        Date date = getDateValue(field);
        return date != null ? this.formatDate(getDateValue(field), getDateJsonOptions(field.getTemplate())) : null;
    }

    @Override
    protected String getStringValueAsListStatus(EntryField field) {
        Date date = getDateValue(field);
        return date != null ? this.formatShortDate(getDateValue(field), getDateJsonOptions(field.getTemplate())) : null;
    }

    /**
     * Content "86400000" gives the instant one day after the epoch; non-numeric content makes
     * Long.parseLong throw NumberFormatException.
     */
    public java.util.Date getDateValue(EntryField field){
        String strContent = field.getContent().getStringContent();
        return StringUtils.isEmpty(strContent) ? null : new java.util.Date(Long.parseLong(strContent));
    }

    /**
     * Hook used only by compare: the base version keeps the exact millisecond, so two values
     * differing by one millisecond order differently, while a subclass may coarsen the value
     * first.
     */
    protected java.util.Date getDateValueNormalized(EntryField field){
        return getDateValue(field);
    }

    public void saveDateValue(EntryField field, Date date){
        // A null date clears the content, which isEmptyValue then reports as empty.
        field.getContent().setStringContent(date != null ? String.valueOf(date.getTime()) : null);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // ObjectUtils.compare ranks null below any date, so empty fields sort first in ascending
        // order.
        return ObjectUtils.compare(
                getDateValueNormalized(field1),
                getDateValueNormalized(field2)
        );
    }

    protected abstract String formatDate(java.util.Date date, DateFieldJsonOption options);
    protected abstract String formatShortDate(java.util.Date date, DateFieldJsonOption options);

    protected java.util.Date createDefaultDate(FieldTemplate template){
        // Returns the current moment only when the template default is NOW; otherwise there is no
        // default.
        return isDefaultNow(template) ? new Date() : null;
    }

    protected boolean isDefaultNow(FieldTemplate template){
        return template.getContent().getIntContent() == DEFAULT_VALUE_NOW;
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // Content is filled only when a default exists, so a template with no default produces
        // content that isEmptyValue treats as empty.
        java.util.Date defaultDate = createDefaultDate(template);
        if (defaultDate != null) {
            content.setStringContent(String.valueOf(defaultDate.getTime()));
        }
        return  content;
    }

    /**
     * An empty field falls back to the template default, so an editor for an empty field whose
     * default is NOW opens on the current date; with no default the editor gets null.
     */
    protected T getEditDateValue(EntryField field) {
        Date date = getDateValue(field);
        if (date == null) {
            date = createDefaultDate(field.getTemplate());
            if (date == null){
                return null;
            }
        }
        // The Calendar from DateUtils.toCalendar uses the default time zone, so the editor value
        // reflects local calendar fields.
        return createEditDateValue(DateUtils.toCalendar(date));
    }

    protected abstract T createEditDateValue(Calendar cal);

    @Override
    public Double getDoubleValue(EntryField field){
        java.util.Date date = getDateValue(field);
        // Millisecond counts for present-day dates are far below 2^53, so the double holds them
        // exactly.
        return date != null ? (double)date.getTime() : null;
    }

    @Override
    public String getCalcValue(EntryField field){
        java.util.Date date = getDateValue(field);
        return date != null ? String.valueOf(getSecondsForCalc(date)) : null;
    }

    /**
     * Integer division truncates toward zero: 1500 ms gives 1, and -1500 ms gives -1 rather than
     * -2.
     */
    protected long getSecondsForCalc(Date date) {
        return date.getTime() / 1000;
    }

    @Override
    public Object  getJavaScriptValue(EntryField field, Scriptable scope){
        java.util.Date date = getDateValue(field);
        // Builds a Rhino Date through its constructor with the millisecond count; this must run
        // while a Rhino Context is entered on the current thread.
        return date != null ? Context .getCurrentContext().newObject(scope, "Date", new Object[]{date.getTime()}) : null;
    }


    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        loadDateFormats();

        FieldPropertiesBuilder propBuilder = new FieldPropertiesBuilder()
                .addHint(template)
                .add("defaultValue", DateDefaultTypes.class,
                        isDefaultNow(template) ? DateDefaultTypes.NOW : DateDefaultTypes.NONE,
                        anEnum -> template.getContent().setIntContent(anEnum == DateDefaultTypes.NOW  ? DEFAULT_VALUE_NOW : DEFAULT_VALUE_NULL))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .addDescription(template)
                .addColorize(template)
        ;

        // These options only seed the initially selected values; each saver re-reads the options
        // when a choice is made, so one edited property does not write back stale values for
        // another.
        DateFieldJsonOption options = getDateJsonOptions(template);
        if (isHaveDateFormat()){
            propBuilder.add(createDateFormatProperty("date.format.short", template, options.dateTimeFormats.shortDateFormat, getAvailableDateFormats(), (dateTimeFormats, s) -> dateTimeFormats.shortDateFormat = s, shortDateFormat));
            propBuilder.add(createDateFormatProperty("date.format.long", template, options.dateTimeFormats.dateFormat, getAvailableDateFormats(), (dateTimeFormats, s) -> dateTimeFormats.dateFormat = s, fullDateFormat));
        }

        if (isHaveTimeFormat()){
            // The short and long time choices share one fixed pattern list and the same fallback
            // format.
            propBuilder.add(createDateFormatProperty("time.format.short", template, options.dateTimeFormats.shortTimeFormat, availableTimeFormats, (dateTimeFormats, s) -> dateTimeFormats.shortTimeFormat = s, timeFormat));
            propBuilder.add(createDateFormatProperty("time.format.long", template, options.dateTimeFormats.timeFormat, availableTimeFormats, (dateTimeFormats, s) -> dateTimeFormats.timeFormat = s, timeFormat));
        }

        if (this instanceof IValidatedField){
            ((IValidatedField)this).addValidationProperty(propBuilder, template);
        }
        return propBuilder.build();
    }

    protected abstract boolean isHaveDateFormat();

    protected abstract boolean isHaveTimeFormat();

    @NotNull
    public SingleChoiceFieldPropertyItem createDateFormatProperty(String name, FieldTemplate template, String selectedFormat, List<String> availableFormats, BiConsumer<DateTimeFormats, String> saver, DateFormat defaultFormat) {
        ObservableList<String> formats = FXCollections.observableArrayList(availableFormats);
        formats.add(0, "");

        return new SingleChoiceFieldPropertyItem(
                name,
                String.class,
                StringUtils.stripToEmpty(selectedFormat),
                f -> {
                    // Reads the options again at selection time, changes the single pattern named
                    // by the saver and persists the whole options object.
                    DateFieldJsonOption opt = getDateJsonOptions(template);
                    saver.accept(opt.dateTimeFormats, StringUtils.trimToNull(f));
                    saveJsonOptions(template, opt);
                },
                formats,
                TextUtils.creteStringConverter(
                        s -> StringUtils.isNotEmpty(s) ? new SimpleDateFormat(s).format(new Date()) : defaultFormat.format(new Date()) + " - " + CommonStrings.getString("field.choice.default"))
        );
    }

    public static List<String> getAvailableDateFormats(){
        loadDateFormats();

        // Keys are Locale.toString() strings such as "de_DE"; a locale without its own list uses
        // the "en_US" list, and the result is null if neither key exists.
        return availableDateFormats.containsKey(Locale.getDefault().toString()) ? availableDateFormats.get(Locale.getDefault().toString()) : availableDateFormats.get("en_US");
    }

    /**
     * Covers 24-hour and 12-hour AM/PM clocks, each with and without seconds; isHaveSeconds
     * detects the "ss" variants.
     */
    private static List<String> availableTimeFormats = Arrays.asList(
            "HH:mm",
            "h:mm a",
            "HH:mm:ss",
            "h:mm:ss a"
    );

    /**
     * Remains null until loadDateFormats succeeds; the null check there makes loading happen once.
     */
    private static Map<String,List<String>> availableDateFormats = null;

    private static void loadDateFormats() {
        if (availableDateFormats != null){
            return;
        }
        try {
            // Parses the resource as a map from locale string to pattern list; an IOException
            // raised while closing the stream is rethrown unchecked.
            try (InputStream is = MementoApp.app.getClass().getResourceAsStream("/date_formats/date_formats.json")) {
                availableDateFormats = new Gson().fromJson(new JsonReader(new InputStreamReader(is)), new TypeToken<Map<String, List<String>>>() {
                }.getType());
            }
        }
        catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Titles are resolved to localized text when the enum is initialized, and toString returns
     * that text so the choice control displays it.
     */
    private enum DateDefaultTypes {
        NONE("date.default.none"),
        NOW("date.default.now");

        private String title;

        DateDefaultTypes(String title) {
            this.title = CommonStrings.getString(title);
        }

        @Override
        public String toString(){
            return title;
        }
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        // New templates start without a default date.
        content.setIntContent(DEFAULT_VALUE_NULL);
        return content;
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> function){
        // Only max and min are supported, matched by function code.
        return function.getCode().equals("max") || function.getCode().equals("min");
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // Accepts a Date or a numeric string of milliseconds, so "0" yields the epoch; any other
        // value, including null, clears the editor.
        java.util.Date date = null;
        if (value instanceof java.util.Date){
            date = (java.util.Date)value;
        }
        else if (value instanceof String && NumberUtils.isNumber((String)value)){
            date = new java.util.Date(Long.parseLong((String)value));
        }
        setCardEditDate(node, date  != null ? createEditDateValue(DateUtils.toCalendar(date)) : null);
    }

    /**
     * The node must be a ComboBoxBase, such as a DatePicker, whose value type is T.
     */
    protected void setCardEditDate(Node node, T value) {
        ((ComboBoxBase)node).setValue(value);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass(){
        return DateFieldJsonOption.class;
    }

    public DateFieldJsonOption getDateJsonOptions(FieldTemplate template) {
        // The cast holds because getJsonOptionsClass declares DateFieldJsonOption as the options
        // type.
        return (DateFieldJsonOption) super.getJsonOptions(template);
    }

    /**
     * A null or empty pattern in any of these fields means the shared locale format is used
     * instead.
     */
    public static class DateTimeFormats implements Serializable {
        public String timeFormat;
        public String shortTimeFormat;
        public String dateFormatLang;
        public String dateFormat;
        public String shortDateFormat;
    }

    /**
     * Years default to the range 1900 to 2100.
     */
    public static class DateFieldJsonOption extends FieldJsonOptionBase {
        public DateTimeFormats dateTimeFormats = new DateTimeFormats();
        public int startYear = 1900;
        public int endYear = 2100;
    }

    protected DateFormat getDisplayDateFormat(DateFieldJsonOption options, boolean shortFormat) {
        // Selects the short or long date pattern. A blank pattern returns a shared locale
        // instance; otherwise a new SimpleDateFormat is built on each call, and an invalid pattern
        // throws IllegalArgumentException here.
        String pattern = options.dateTimeFormats == null ? null : shortFormat ? options.dateTimeFormats.shortDateFormat : options.dateTimeFormats.dateFormat;
        return CommonUtils.isEmpty(pattern) ?
                shortFormat ? shortDateFormat  :  fullDateFormat :
                new SimpleDateFormat(pattern);
    }

    protected DateFormat getDisplayTimeFormat(DateFieldJsonOption options, boolean shortFormat) {
        // Both lengths fall back to the same short locale time format when the pattern is blank.
        String pattern = options.dateTimeFormats == null ? null : shortFormat ? options.dateTimeFormats.shortTimeFormat : options.dateTimeFormats.timeFormat;
        return CommonUtils.isEmpty(pattern) ?
                timeFormat  :
                new SimpleDateFormat(pattern);
    }

    public boolean isHaveSeconds(FieldTemplate template) {
        DateFieldJsonOption options = getDateJsonOptions(template);
        DateFormat format = getDisplayTimeFormat(options, false);
        // Only the long time pattern is checked; with none set, the shared short time format's
        // pattern is examined instead.
        return format instanceof SimpleDateFormat && ((SimpleDateFormat)format).toPattern().contains("ss");
    }

    public DateFormat getDisplayDateFormatFull(FieldTemplate template) {
        return getDisplayDateFormat(getDateJsonOptions(template), false);
    }

    @Override
    public IFieldExporter getInnerExporter() {
        // Exports the raw millisecond count, or null for an empty field.
        return (field, options) -> isEmptyValue(field) ? null : String.valueOf(getDateValue(field).getTime());
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Date> column = new FieldTableColumn<>(field);

        // Each cell value is the Date found through the template UUID in the row's entry; a
        // committed edit is stored through saveDateValue.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getDateValue(param.getValue().getField(field.getUuid()))));
        column.setCellFactory(param -> createTableCell(field));
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> saveDateValue(inst, v)));

        return column;
    }

    @NotNull
    protected abstract TableCell<Entry, Date> createTableCell(FieldTemplate template);


    @Override
    public Object getObjectValue(EntryField field){
        return getDateValue(field);
    }

    @Override
    public boolean isSupportConversionFrom(FieldControllerBase type){
        // Conversion is allowed only from other date-based controllers, and the original value
        // handed over is the millisecond count.
        return type instanceof DateBaseFieldController;
    }

    @Override
    protected Object getConversionOriginalValue(EntryField field) {
        Date date = getDateValue(field);
        return date != null ? date.getTime() : null;
    }


    @Override
    public void setShadowValue(int columnIndex, PreparedStatement update, EntryField instance) throws SQLException {
        Date date = getDateValue(instance);
        if (date != null) {
            // The shadow column holds whole seconds, so 1500 ms is written as 1; an empty field is
            // written as a BIGINT NULL.
            update.setLong(columnIndex, date.getTime() / 1000);
        } else {
            update.setNull(columnIndex, Types.BIGINT);
        }
    }

    @Override
    public void parseSQLValue(EntryField instance, Object value) throws IFieldParser.FieldParseException {
        // Seconds are scaled back to milliseconds, so sub-second precision lost on export stays
        // lost; a value that is not a Number leaves the field unchanged.
        if (value instanceof Number date){
            instance.getContent().setStringContent(String.valueOf(date.longValue() * 1000));
        }
    }

    @Override
    public String getShadowTypeComment(FieldTemplate template) {
        return "Unix Time (seconds since 1970-01-01)";
    }
}
