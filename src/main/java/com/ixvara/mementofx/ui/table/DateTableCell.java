/*
 * Gives the base date cell a date picker and converts between Date and LocalDate through the
 * system time zone in both directions.
 */
package com.ixvara.mementofx.ui.table;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.Date;

import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DatePicker;

/**
 * Date cell edited through a date picker; picking a day commits its start in the local time zone.
 */
public class DateTableCell<E> extends DateTableCellBase<E> {

    public DateTableCell(DateFormat dateFormat) {
        super(dateFormat);
    }

    @Override
    protected ComboBoxBase<? extends Temporal> createDatePicker() {
        DatePicker picker = new DatePicker();
        setDatePickerValue(picker, getItem());
        // Acts only during an edit, and a cleared picker commits nothing. Example: picking a day
        // commits 00:00 of that day in the system zone.
        picker.setOnAction(event -> {
            if (isEditing() && picker.getValue() != null) {
                commitEdit(Date.from(picker.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant()));
            }
        });
        return picker;
    }

    @Override
    protected void setDatePickerValue(ComboBoxBase<? extends Temporal> datePicker, Date date) {
        ((DatePicker) datePicker).setValue(date != null ? toLocalDate(date) : null);
    }

    /**
     * The day is taken in the system zone, so a Date at 23:30 UTC reads as the next day in a zone
     * ahead of UTC.
     */
    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
