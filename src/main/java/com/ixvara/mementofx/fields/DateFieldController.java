/*
 * Date-only field type built on the base date controller. The stored value is shown and edited as
 * a LocalDate in an editable DatePicker, and only date patterns are offered as format properties.
 * On save, the picked day becomes local midnight and is stored as milliseconds. Sorting, CSV
 * parsing and table cells use the same day-level view, while filters, grouping, reports and charts
 * are handled by date-specific helpers.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.csv.exporters.DateFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.DateFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.DateFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.groups.DateFieldGroupBuilder;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.reports.formatters.DateReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.table.DateTableCell;

import java.text.DateFormat;
import java.text.Format;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;
import javafx.util.converter.LocalDateStringConverter;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;

import org.apache.commons.lang3.time.DateUtils;

public class DateFieldController extends DateBaseFieldController<LocalDate> implements IValidatedField {
    @Override
    public String getTitle() {
        return "field.type.date";
    }


    @Override
    protected String formatDate(java.util.Date date, DateFieldJsonOption options) {
        // Uses the template's long date pattern, or the full locale format when none is set.
        return getDisplayDateFormat(options, false).format(date);
    }

    @Override
    protected String formatShortDate(java.util.Date date, DateFieldJsonOption options) {
        return getDisplayDateFormat(options, true).format(date);
    }

    @Override
    protected LocalDate createEditDateValue(Calendar cal){
        // Calendar months are zero-based, so Calendar month 2 becomes LocalDate month 3; the
        // fields come from the default time zone.
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected boolean isHaveDateFormat() {
        return true;
    }

    @Override
    protected boolean isHaveTimeFormat() {
        return false;
    }

    @Override
    public String getCode() {
        return "ft_date";
    }

    @Override
    public java.util.Date getDateValueNormalized(EntryField field){
        java.util.Date date = getDateValue(field);
        if (date != null) {
            date = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
        }
        return date;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // getEditDateValue supplies the initial value, so an empty field whose default is NOW
        // opens on the current date.
        final DatePicker datePicker = new DatePicker(getEditDateValue(field));
        datePicker.setEditable(true);
        datePicker.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, datePicker);
        final LocalDateStringConverter localDateStringConverter = new LocalDateStringConverter() {
            @Override
            public LocalDate fromString(String value) {
                // The superclass converter parses with the locale's default date style.
                try {
                    // Text that cannot be parsed keeps the current date and shows it again,
                    // rather than picking another date.
                    return super.fromString(value);
                }
                catch (Exception e){
                    // Unparseable text is replaced in the editor by the current value's text, and
                    // that value is returned unchanged.
                    datePicker.getEditor().setText(toString(datePicker.getValue()));
                    return datePicker.getValue();
                }
            }

            @Override
            public String toString(LocalDate value) {
                return super.toString(value);
            }
        };
        datePicker.setConverter(localDateStringConverter);
        return datePicker;
    }


    @Override
    public void saveCardEdit(Node node, EntryField field) {
        saveDateValue(field, getDataPickerDate((DatePicker)node));
    }

    /**
     * Starting from the epoch leaves the Calendar's millisecond field at zero, and set zeroes the
     * hour, minute and second, so a picked day yields exactly 00:00:00.000 of that day in the
     * default zone; no picked date gives null.
     */
    public static Date getDataPickerDate(DatePicker dp) {
        LocalDate localDate = dp.getValue();
        if (localDate != null){
            Calendar cal = DateUtils.toCalendar(new java.util.Date(0));
            cal.set(localDate.getYear(), localDate.getMonthValue() - 1, localDate.getDayOfMonth(), 0, 0, 0);
            return cal.getTime();
        }
        else {
            return null;
        }
    }
    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property){
        // Valid whenever the editor text is not empty; the text is not parsed, so any non-empty
        // text counts as valid.
        property.bind(((DatePicker)node).getEditor().textProperty().isNotEmpty());
        return true;
    }

    /**
     * The listener fires on every change to the editor text, including each keystroke, not only
     * when the picker value is committed.
     */
    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ((DatePicker)node).getEditor().textProperty().addListener((observable, oldValue, newValue) -> listener.call(field));
    }

    @Override
    public IFieldFilter getFilter() {
        return new DateFieldFilter();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        // Returns a new date instance in the locale's default style on each call.
        return DateFormat.getDateInstance();
    }


    @Override
    public IFieldParser getFieldParser() {
        // Parsed temporals are mapped to the start of their day in the system zone; a temporal
        // without a date part makes LocalDate.from throw.
        return new DateFieldParser((field, dateTime) -> saveDateValue(field, dateTime != null ? Date.from(LocalDate.from(dateTime).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()) : null));
    }

    @Override
    public IFieldExporter getExporter() {
        // Values reach the exporter as LocalDate through getEditDateValue, which falls back to the
        // template default for empty fields.
        return new DateFieldExporter<>(false, this::getEditDateValue);
    }


    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new DateReportFormatter(DataTypes.dateType());
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new DateFieldGroupBuilder();
    }

    @Override
    protected TableCell<Entry, java.util.Date> createTableCell(FieldTemplate field) {
        // Table cells use the short date pattern, or the short locale format when none is set.
        return new DateTableCell<>(getDisplayDateFormat(getDateJsonOptions(field), true));
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.date;
    }

    @Override
    public String getIconId(){
        return "mdi2c-calendar";
    }

    @Override
    public String getShadowType(FieldTemplate  template) {
        return "DATE";
    }
}
