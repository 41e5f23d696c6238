/*
 * Handles a time-of-day field stored as a Date whose clock part holds hours, minutes and seconds.
 * Card edits use a masked text field parsed as HH:mm or HH:mm:ss, chosen by the mask length.
 * saveLocalTimeValue turns the parsed LocalTime back into a Date, and card saves, CSV parsing and
 * SQL import all go through it. Sorting, double values and the SQL shadow column reduce the time
 * to seconds since midnight through getNumberSeconds.
 */
package com.ixvara.mementofx.fields;

import atlantafx.base.controls.MaskTextField;
import atlantafx.base.theme.Styles;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.TimeFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.TimeFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.TimeReportFormatter;
import com.ixvara.mementofx.ui.table.TimeTableCell;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.kordamp.ikonli.javafx.FontIcon;

public class TimeFieldController extends DateBaseFieldController<LocalTime> implements ICalendarField {
    @Override
    public String getTitle() {
        return "field.type.time";
    }

    @Override
    protected String formatDate(Date date, DateFieldJsonOption options) {
        return getDisplayTimeFormat(options, false).format(date);
    }

    @Override
    protected String formatShortDate(Date date, DateFieldJsonOption options) {
        return getDisplayTimeFormat(options, true).format(date);
    }

    @Override
    protected LocalTime createEditDateValue(Calendar cal) {
        // Keeps hours, minutes and seconds and drops milliseconds.
        return LocalTime.of(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    @Override
    protected boolean isHaveDateFormat() {
        return false;
    }

    @Override
    protected boolean isHaveTimeFormat() {
        return true;
    }

    @Override
    public String getCode() {
        return "ft_time_interval";
    }

    @Override
    public int compare(EntryField o1, EntryField o2) {
        // Compared by seconds since midnight. An empty field counts as 0, so it sorts together
        // with midnight.
        return Long.compare(getNumberSeconds(o1), getNumberSeconds(o2));
    }

    private long getNumberSeconds(EntryField field) {
        Date date = getDateValue(field);
        if(date == null){
            return 0;
        }
        // The calendar uses the default time zone, so the clock fields are read as local time.
        return getNumberSeconds(DateUtils.toCalendar(date));
    }

    private int getNumberSeconds(Calendar c) {
        // For example, 01:02:03 gives 3600 + 120 + 3 = 3723.
        return c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        // Unlike compare, an empty field gives null here instead of 0.
        return isEmptyValue(field) ? null : (double)getNumberSeconds(field);
    }

    private DateTimeFormatter getTimeFormatter(boolean seconds) {
        return DateTimeFormatter.ofPattern(seconds ? "HH:mm:ss" : "HH:mm");
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        boolean seconds = isHaveSeconds(field.getTemplate());
        DateTimeFormatter formatter = getTimeFormatter(seconds);
        // The seconds mask has 8 characters and the plain one has 5. Other methods rely on this
        // length to choose the parse format.
        MaskTextField timeField = new MaskTextField(seconds ? "29:59:59" : "29:59");
        timeField.setLeft(new FontIcon("fth-clock"));
        timeField.setPromptText(field.getTemplate().getHint());

        LocalTime date = getEditDateValue(field);
        if(date != null){
            timeField.setText(formatter.format(date));
        }
        timeField.textProperty().addListener((obs, o, n) -> {
            if (n != null) {
                // Marks the field with the danger style while its text does not parse, for example
                // "25:00" or half-typed input.
                timeField.pseudoClassStateChanged(Styles.STATE_DANGER, getEditLocalTime(timeField) == null);
            }
        });
        setEditWidth(field, timeField);
        return timeField;
    }

    @Override
    protected void setCardEditDate(Node node, LocalTime value) {
        // The editor is the mask text field built above, not a date picker.
        MaskTextField timeField = (MaskTextField) node;
        // A mask longer than 5 characters means the seconds format. A null value clears the text.
        timeField.setText(value != null ? getTimeFormatter(timeField.getMask() != null && timeField.getMask().length() > 5).format(value) : "");
    }

    @Override
    public FieldControllerBase.FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldControllerBase.FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // Text that does not parse is saved as null, which clears the stored value.
        saveLocalTimeValue(field, getEditLocalTime(node));
    }

    private LocalTime getEditLocalTime(Node node) {
        if(node instanceof MaskTextField maskTextField){
            try {
                // Returns null both for text that fails the pattern and for nodes that are not a
                // mask text field.
                return LocalTime.parse(maskTextField.getText(), getTimeFormatter(maskTextField.getMask() != null && maskTextField.getMask().length() > 5));
            } catch (DateTimeParseException e){
                return null;
            }
        }
        return null;
    }

    private void saveLocalTimeValue(EntryField field, LocalTime localTime) {
        if(localTime == null){
            saveDateValue(field, null);
        } else {
            // Starts from the calendar day holding the epoch instant in the default time zone,
            // then sets only the clock fields, so the stored date part does not depend on when the
            // edit happens.
            Calendar cal = DateUtils.toCalendar(new Date(0));
            cal.set(Calendar.HOUR_OF_DAY, localTime.getHour());
            cal.set(Calendar.MINUTE, localTime.getMinute());
            cal.set(Calendar.SECOND, localTime.getSecond());
            // Milliseconds are zeroed so equal times save as equal Dates.
            cal.set(Calendar.MILLISECOND, 0);
            saveDateValue(field, cal.getTime());
        }
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        if(node instanceof MaskTextField maskTextField){
            // Validity is recomputed on every text change.
            property.bind(Bindings.createBooleanBinding(()-> getEditLocalTime(node) != null, maskTextField.textProperty()));
        }
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> onChangeCallback) {
        if(node instanceof MaskTextField maskTextField){
            maskTextField.textProperty().addListener((observable, oldValue, newValue) -> onChangeCallback.call(field));
        }
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        DateFormat df = DateFormat.getTimeInstance();
        // UTC keeps a number of seconds from being shifted by the local offset, so 3723 shows as
        // 01:02:03 in the locale's time style.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Format() {
            @Override
            public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
                // Numbers are read as seconds and rounded to milliseconds. Other values go to the
                // date format unchanged.
                Object value = obj instanceof Number n ? new Date(Math.round(n.doubleValue() * 1000)) : obj;
                return df.format(value, toAppendTo, pos);
            }

            @Override
            public Object parseObject(String source, ParsePosition pos) {
                Date d = (Date) df.parseObject(source, pos);
                // The reverse of format: milliseconds divided by 1000.0 give seconds, and a failed
                // parse gives null.
                return d == null ? null : d.getTime() / 1000.0;
            }
        };
    }

    @Override
    public IFieldParser getFieldParser() {
        // A null parsed value clears the field. Otherwise only the time-of-day part of the parsed
        // value is kept.
        return new TimeFieldParser((field, temporalAccessor)-> saveLocalTimeValue(field, temporalAccessor != null ? LocalTime.from(temporalAccessor) : null));
    }

    @Override
    public IFieldExporter getExporter() {
        return new TimeFieldExporter(this::getEditDateValue);
    }

    @Override
    public String getIconId() {
        return "mdi2c-clock-outline";
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> function) {
        return true;
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new TimeReportFormatter();
    }

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        return Collections.singletonList(CalendarRoles.DURATION_TIME);
    }

    @Override
    protected @NotNull TableCell<Entry, Date> createTableCell(FieldTemplate field) {
        return new TimeTableCell<>(getDisplayTimeFormat(getDateJsonOptions(field), false), isHaveSeconds(field));
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.timeofday;
    }

    @Override
    public String getShadowType(FieldTemplate template) {
        // The shadow column holds seconds since midnight, and an empty field is written as 0.
        return "INTEGER";
    }

    @Override
    public void setShadowValue(int columnIndex, PreparedStatement update, EntryField instance) throws SQLException {
        update.setLong(columnIndex, getNumberSeconds(instance));
    }

    @Override
    public void parseSQLValue(EntryField instance, Object value) throws IFieldParser.FieldParseException {
        if (value instanceof Number l) {
            // The reverse of the shadow value, so 3723 becomes 01:02:03. Values that are not
            // numbers are ignored, and ofSecondOfDay throws for numbers outside 0 to 86399.
            LocalTime localTime = LocalTime.ofSecondOfDay(l.longValue());
            saveLocalTimeValue(instance, localTime);
        }
    }
}
