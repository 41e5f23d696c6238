/*
 * Filters a date field by a named period, a custom day range or emptiness. A rule stores the
 * chosen PeriodType as its ordinal, plus start and end milliseconds that only the custom range
 * uses. createFilterOption shows the rule as a choice box and two date pickers, and saveRule reads
 * them back by id. A rule is checked either by test, which turns the period into an inclusive
 * millisecond range through the static period functions sharing one Calendar, or as expression
 * text from toExpr.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.time.DateUtils;

public class DateFieldFilter implements IFieldFilter<DateFieldFilter.DateFieldFilterRule> {


    /**
     * Constant order is meaningful: rules persist the ordinal, and the choice box lists constants
     * in this order so its index equals the ordinal; reordering or inserting constants changes
     * what saved rules mean.
     */
    public enum PeriodType {
        TODAY("period.today", DateFieldFilter::today),
        YESTERDAY("period.yesterday", DateFieldFilter::yesterday),
        THIS_WEEK("period.this_week",DateFieldFilter::thisWeek),
        THIS_MONTH("period.this_month",DateFieldFilter::thisMonth),
        LAST_WEEK("period.last_week",DateFieldFilter::lastWeek),
        LAST_MONTH("period.last_month",DateFieldFilter::lastMonth),
        /**
         * CUSTOM, EMPTY and NOT_EMPTY have no period function; test handles them before calling
         * one.
         */
        CUSTOM("period", null),
        EMPTY("filter.empty", null),
        NOT_EMPTY("filter.not_empty", null),
        THIS_YEAR("period.this_year", DateFieldFilter::thisYear);

        public final String titleId;

        Supplier<Period> periodFunction;

        PeriodType(String titleId, Supplier<Period> periodFunction) {
            this.titleId = titleId;
            this.periodFunction = periodFunction;
        }
    }



    @Override
    public Node createFilterOption(DateFieldFilterRule rule, FieldTemplate template) {

        // Only a CUSTOM rule carries real start and end; any other type opens the pickers on
        // today.
        DatePicker fromDatePicker = new DatePicker((rule.getType() == PeriodType.CUSTOM.ordinal()) ? getDateByLong(rule.start) : LocalDate.now());
        fromDatePicker.setId("from");

        fromDatePicker.setPrefWidth(-1);
        fromDatePicker.setMaxWidth(Double.MAX_VALUE);
        // Binding managed to visible lets the pickers collapse out of the layout when hidden.
        fromDatePicker.managedProperty().bind(fromDatePicker.visibleProperty());

        DatePicker toDatePicker = new DatePicker((rule.getType() == PeriodType.CUSTOM.ordinal()) ? getDateByLong(rule.end) : LocalDate.now());
        toDatePicker.setId("to");

        toDatePicker.setPrefWidth(-1);
        toDatePicker.setMaxWidth(Double.MAX_VALUE);
        toDatePicker.managedProperty().bind(toDatePicker.visibleProperty());

        // Items are the localized titles in values() order, so index i is PeriodType ordinal i.
        ChoiceBox periodTypeChoice = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(PeriodType.values()).map(c -> CommonStrings.getString(c.titleId)).collect(Collectors.toList())));

        // Registered before the initial select below so that the first selection already shows or
        // hides the pickers; they are visible only for CUSTOM.
        periodTypeChoice.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            fromDatePicker.setVisible(newValue.intValue() == PeriodType.CUSTOM.ordinal());
            toDatePicker.setVisible(fromDatePicker.isVisible());
        });
        periodTypeChoice.getSelectionModel().select(rule.getType());
        periodTypeChoice.setId("type");
        periodTypeChoice.setPrefWidth(-1);
        periodTypeChoice.setMaxWidth(Double.MAX_VALUE);

        return new VBox(5, periodTypeChoice, fromDatePicker, toDatePicker);
    }

    private LocalDate getDateByLong(long time) {
        Calendar cal =  DateUtils.toCalendar(new Date(time));
        // Calendar months start at 0, so January (0) becomes month 1; the calendar uses the
        // default time zone.
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public DateFieldFilterRule saveRule(Node node) {
        // Maps the selected index straight to an ordinal, so a selection must exist.
        PeriodType type = PeriodType.values()[((ChoiceBox) node.lookup("#type")).getSelectionModel().getSelectedIndex()];
        DateFieldFilterRule rule = new DateFieldFilterRule();
        rule.type = type.ordinal();

        if(type == PeriodType.CUSTOM) {
            Date fromDate = DateFieldController.getDataPickerDate((DatePicker) node.lookup("#from"));
            // Start is moved to 00:00:00.000 and end to 23:59:59.999 so the range covers both
            // whole days. An empty picker stores 0, and non-custom types keep both at 0.
            rule.start = fromDate != null ? startOfDay(DateUtils.toCalendar(fromDate)).getTimeInMillis() : 0;

            Date toDate = DateFieldController.getDataPickerDate((DatePicker) node.lookup("#to"));
            rule.end = toDate != null ? endOfDay(DateUtils.toCalendar(toDate)).getTimeInMillis() : 0;
        }
        return rule;
    }

    @Override
    public String toExpr(String fieldName, DateFieldFilterRule rule, FieldTemplate template) {
        // Dates are compared as formatted strings in the layout where 2006 is the year, 01 the
        // month and 02 the day, so equal strings mean the same day, month or year.
        if (rule.type == PeriodType.EMPTY.ordinal()) {
            return fieldName + " == nil";
        }
        if (rule.type == PeriodType.NOT_EMPTY.ordinal()) {
            return fieldName + " != nil";
        }
        if (rule.type == PeriodType.TODAY.ordinal()) {
            return "date("+fieldName+").Local().Format(\"2006-01-02\") == now().Format(\"2006-01-02\")";
        }
        if (rule.type == PeriodType.YESTERDAY.ordinal()) {
            return "date("+fieldName+").Local().Format(\"2006-01-02\") == (now() - duration(\"24h\")).Format(\"2006-01-02\")";
        }
        if(rule.type == PeriodType.THIS_MONTH.ordinal()) {
            return "date("+fieldName+").Local().Format(\"2006-01\") == now().Format(\"2006-01\")";
        }
        if(rule.type == PeriodType.THIS_WEEK.ordinal()) {
            // Both sides step back to their week's Monday: with Sunday as weekday 0, (weekday + 6)
            // % 7 counts days since Monday, e.g. Sunday gives 6 and Wednesday (3) gives 2.
            return "(date("+fieldName+").Local() - duration(\"24h\") * ((int(date("+fieldName+").Local().Weekday()) + 6) % 7)).Format(\"2006-01-02\") == (now() - duration(\"24h\") * ((int(now().Weekday()) + 6) % 7)).Format(\"2006-01-02\")";
        }
        if(rule.type == PeriodType.THIS_YEAR.ordinal()) {
            return "date("+fieldName+").Local().Format(\"2006\") == now().Format(\"2006\")";
        }
        if(rule.type == PeriodType.LAST_MONTH.ordinal()) {
            // The first day of the current month minus 24h is the last day of the previous month,
            // so its year-month string also handles a January-to-December year change.
            return "date("+fieldName+").Local().Format(\"2006-01\") == (date(now().Format(\"2006-01\") + \"-01\") - duration(\"24h\")).Format(\"2006-01\")";
        }
        if(rule.type == PeriodType.LAST_WEEK.ordinal()) {
            // Same Monday alignment as THIS_WEEK, with the right side moved back a further 168h,
            // one week.
            return "(date("+fieldName+").Local() - duration(\"24h\") * ((int(date("+fieldName+").Local().Weekday()) + 6) % 7)).Format(\"2006-01-02\") == ((now() - duration(\"24h\") * ((int(now().Weekday()) + 6) % 7)) - duration(\"168h\")).Format(\"2006-01-02\")";
        }
        if(rule.type == PeriodType.CUSTOM.ordinal()) {
            // Custom bounds become yyyy-MM-dd dates in the system zone; that layout sorts like
            // dates, so string >= and <= give an inclusive day range.
            String start = Instant.ofEpochMilli(rule.start).atZone(ZoneId.systemDefault()).toLocalDate().toString();
            String end = Instant.ofEpochMilli(rule.end).atZone(ZoneId.systemDefault()).toLocalDate().toString();
            return "date("+fieldName+").Local().Format(\"2006-01-02\") >= \""+start+"\" && " +
                    "date("+fieldName+").Local().Format(\"2006-01-02\") <= \""+end+"\"";
        }
        return IFieldFilter.super.toExpr(fieldName, rule, template);
    }

    @Override
    public DateFieldFilterRule createDefaultRules() {
        return new DateFieldFilterRule();
    }

    private static class Period {
        private long start;
        private long end;

        public Period(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    public static class DateFieldFilterRule implements IFilterRules {

        @SerializedName("t")
        private int type;

        @SerializedName("s")
        private long start;

        @SerializedName("e")
        private long end;

        public DateFieldFilterRule() {
        }

        @Override
        public boolean test(EntryField field) {
            if(type == PeriodType.EMPTY.ordinal()) {
                return field.isEmptyValue();
            }
            if(type == PeriodType.NOT_EMPTY.ordinal()) {
                return !field.isEmptyValue();
            }
            //проверяем вхождение даты в период
            Period period = (type == PeriodType.CUSTOM.ordinal()) ? new Period(start, end) : PeriodType.values()[type].periodFunction.get();
            // The template's controller must be date based; it turns the field into a Date, and a
            // field without a date never matches.
            DateBaseFieldController controller = (DateBaseFieldController) field.getTemplate().getController();
            Date date = controller.getDateValue(field);
            if (date != null) {
                long time = date.getTime();
                return time >= period.start && time <= period.end;
            }
            return false;
        }

        public int getType() {
            return type;
        }

        public DateFieldFilterRule setType(int type) {
            this.type = type;
            return this;
        }

        @Override
        public String description(FieldTemplate template) {
            PeriodType periodType = (type>=0 && type < PeriodType.values().length) ? PeriodType.values()[type] : null;
            if(periodType == null){
                return "unknown";
            }
            // CUSTOM shows both bounds in the default locale's date format; every other type shows
            // its localized title.
            return type == PeriodType.CUSTOM.ordinal() ? (DateFormat.getDateInstance().format(new Date(start)) + " - " + DateFormat.getDateInstance().format(new Date(end))) : CommonStrings.getString(periodType.titleId);
        }
    }


    /**
     * One Calendar shared by all period functions and changed in place by them and by
     * startOfDay/endOfDay. Each function first resets it to the current time, so nothing carries
     * between calls, but calls must not overlap.
     */
    private static final Calendar c = Calendar.getInstance();

    public static Period today() {
        c.setTimeInMillis(System.currentTimeMillis());
        long start = startOfDay(c).getTimeInMillis();
        long end = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }

    public static Period yesterday() {
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.DAY_OF_MONTH, -1);
        long start = startOfDay(c).getTimeInMillis();
        long end = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }

    public static Period thisWeek() {
        c.setTimeInMillis(System.currentTimeMillis());
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        long start;
        long end;
        // Weeks run Monday to Sunday. Calendar numbers Sunday 1 and Monday 2, so the step back is
        // dayOfWeek - MONDAY (Thursday, 5, goes back 3) and Sunday goes back 6.
        if (dayOfWeek == Calendar.MONDAY) {
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        } else {
            c.add(Calendar.DAY_OF_MONTH, -(dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY));
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        }
        return new Period(start, end);
    }

    public static Period lastWeek() {
        c.setTimeInMillis(System.currentTimeMillis());
        // Moves one week back first, then applies the same Monday-to-Sunday alignment as thisWeek.
        c.add(Calendar.DAY_OF_YEAR, -7);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        long start;
        long end;
        if (dayOfWeek == Calendar.MONDAY) {
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        } else {
            c.add(Calendar.DAY_OF_MONTH, -(dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY));
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        }
        return new Period(start, end);
    }

    public static Period thisYear() {
        c.setTimeInMillis(System.currentTimeMillis());
        // From January 1 to December 31 of the current year.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        long start = startOfDay(c).getTimeInMillis();

        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        long end = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }

    public static Period thisMonth() {
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.DAY_OF_MONTH, 1);
        long start = startOfDay(c).getTimeInMillis();
        // Next month's first day minus one day is this month's last day, e.g. day 30 in a 30-day
        // month.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH,-1);
        long end = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }

    public static Period lastMonth() {
        c.setTimeInMillis(System.currentTimeMillis());
        // The month is stepped back before the day is set to 1, giving the previous month's first
        // day; the end is found as in thisMonth.
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 1);

        long start = startOfDay(c).getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH,-1);
        long end = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }

    /**
     * Changes and returns the given calendar, moving it to the first millisecond of its day.
     */
    public static Calendar startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Changes and returns the given calendar, moving it to the last millisecond of its day, so a
     * range from startOfDay covers the whole day.
     */
    public static Calendar endOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c;
    }
}
