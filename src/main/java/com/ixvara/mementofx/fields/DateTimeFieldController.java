/*
 * Defines the date-and-time field type, which keeps values as a Date (epoch milliseconds) and
 * edits them as a LocalDateTime in the system time zone. toDate and toLocalDateTime convert
 * between the two for card editing, CSV parsing and table editing. Display text joins the
 * template's date format and time format with a space: long styles on cards, short styles in table
 * cells through the nested DateTimeFormat. Filtering, grouping, export, reports and charts reuse
 * the shared date helpers, set to their date-time variants.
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
import com.ixvara.mementofx.ui.controls.DateTimePicker;
import com.ixvara.mementofx.ui.table.DateTableCellBase;

import java.text.DateFormat;
import java.text.Format;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;

/**
 * Date with time of day, stored like a date as epoch milliseconds.
 */
public class DateTimeFieldController extends DateBaseFieldController<LocalDateTime> {

    @Override
    public String getTitle() {
        return "field.type.datetime";
    }

    @Override
    public String getCode() {
        return "ft_date_time";
    }

    @Override
    public String getIconId() {
        return "mdi2c-calendar-clock";
    }

    @Override
    protected String formatDate(Date date, DateFieldJsonOption options) {
        // The long (non-short) date and time formats from the template options format the same
        // instant and are joined by one space.
        return getDisplayDateFormat(options, false).format(date) + " " + getDisplayTimeFormat(options, false).format(date);
    }

    @Override
    protected String formatShortDate(Date date, DateFieldJsonOption options) {
        return getDisplayDateFormat(options, true).format(date) + " " + getDisplayTimeFormat(options, true).format(date);
    }

    @Override
    protected LocalDateTime createEditDateValue(Calendar cal) {
        // Calendar.MONTH counts from zero, so one is added: a Calendar month of 0 becomes month 1
        // here. Milliseconds are dropped, so the edit value has second precision.
        return LocalDateTime.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    @Override
    protected boolean isHaveDateFormat() {
        return true;
    }

    @Override
    protected boolean isHaveTimeFormat() {
        return true;
    }

    private static Date toDate(LocalDateTime value) {
        // The wall-clock time is read in the system default zone, the same zone setDatePickerValue
        // uses for the reverse conversion, so a value edited and saved again keeps its instant. A
        // null value stays null, which clears the field when saved.
        return value != null ? Date.from(value.atZone(ZoneId.systemDefault()).toInstant()) : null;
    }

    /**
     * A parsed value without a time of day becomes the start of that day.
     */
    private static LocalDateTime toLocalDateTime(TemporalAccessor t) {
        // HOUR_OF_DAY is the test for whether the parsed value holds a time. LocalDate.from still
        // needs a date, so a parsed value with neither a time nor a date throws here.
        return t.isSupported(ChronoField.HOUR_OF_DAY) ? LocalDateTime.from(t) : LocalDate.from(t).atStartOfDay();
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // The picker starts at the field's stored value in short format style, and the template
        // hint is shown as its prompt.
        DateTimePicker picker = new DateTimePicker(getEditDateValue(field), FormatStyle.SHORT);
        picker.setEditable(true);
        picker.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, picker);
        return picker;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // A picker with no value yields null through toDate, so saving an empty picker clears the
        // field.
        saveDateValue(field, toDate(((DateTimePicker) node).getDateTimeValue()));
    }

    @Override
    protected void setCardEditDate(Node node, LocalDateTime value) {
        ((DateTimePicker) node).setDateTimeValue(value);
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // The field counts as valid as soon as the editor text is non-empty, whether or not that
        // text parses as a date and time.
        property.bind(((DateTimePicker) node).getEditor().textProperty().isNotEmpty());
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ((DateTimePicker) node).dateTimeValue().addListener((o, ov, nv) -> listener.call(field));
    }

    @Override
    public IFieldFilter getFilter() {
        return new DateFieldFilter();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        // The double value is shown with the default-locale date-time format.
        return DateFormat.getDateTimeInstance();
    }

    @Override
    public IFieldParser getFieldParser() {
        // A null parsed value clears the field. A parsed date with no time is stored as the start
        // of that day in the system zone.
        return new DateFieldParser((field, dateTime) -> saveDateValue(field, dateTime != null ? toDate(toLocalDateTime(dateTime)) : null));
    }

    @Override
    public IFieldExporter getExporter() {
        return new DateFieldExporter<>(true, this::getEditDateValue);
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        // The report column type runs from year to minute, so seconds are not shown in reports.
        return new DateReportFormatter(DataTypes.dateYearToMinuteType());
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new DateFieldGroupBuilder();
    }

    @Override
    protected TableCell<Entry, Date> createTableCell(FieldTemplate template) {
        DateFieldJsonOption options = getDateJsonOptions(template);
        // Table cells use the short date and time formats, in contrast to the long ones used by
        // formatDate.
        return new DateTimeTableCell<>(new DateTimeFormat(getDisplayDateFormat(options, true), getDisplayTimeFormat(options, true)));
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.datetime;
    }

    @Override
    public String getShadowType(FieldTemplate template) {
        return "DATETIME";
    }

    /**
     * Formats with a date format and a time format joined by a space.
     */
    private static class DateTimeFormat extends DateFormat {
        private final DateFormat date;
        private final DateFormat time;

        DateTimeFormat(DateFormat date, DateFormat time) {
            this.date = date;
            this.time = time;
            // The base DateFormat takes the date format's calendar and number format, so its own
            // accessors return those rather than null.
            setCalendar(date.getCalendar());
            setNumberFormat(date.getNumberFormat());
        }

        @Override
        public StringBuffer format(Date d, StringBuffer toAppendTo, java.text.FieldPosition fieldPosition) {
            // The field position is not updated; the output is the date text, one space, then the
            // time text.
            return toAppendTo.append(date.format(d)).append(' ').append(time.format(d));
        }

        @Override
        public Date parse(String source, java.text.ParsePosition pos) {
            // Parsing goes to the date format alone.
            return date.parse(source, pos);
        }
    }

    /**
     * Table cell edited with a date-and-time picker.
     */
    private static class DateTimeTableCell<E> extends DateTableCellBase<E> {
        DateTimeTableCell(DateFormat format) {
            super(format);
        }

        @Override
        protected ComboBoxBase<? extends Temporal> createDatePicker() {
            // The picker starts empty and is then filled from the cell's current item through
            // setDatePickerValue.
            DateTimePicker picker = new DateTimePicker(null, FormatStyle.SHORT);
            setDatePickerValue(picker, getItem());
            picker.setOnAction(e -> {
                // An edit is committed only while the cell is editing and the picker has a value,
                // so clearing the picker does not commit a null.
                if (isEditing() && picker.getDateTimeValue() != null) {
                    commitEdit(toDate(picker.getDateTimeValue()));
                }
            });
            return picker;
        }

        @Override
        protected void setDatePickerValue(ComboBoxBase<? extends Temporal> picker, Date date) {
            ((DateTimePicker) picker).setDateTimeValue(date != null ? LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()) : null);
        }
    }
}
