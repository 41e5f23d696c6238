/*
 * Date picker that also keeps a time of day. The full date-time lives in its own property, while
 * the picker's value holds only the date. Two listeners keep the two in step: a new date-time sets
 * the date, and a picked date keeps the stored time, or takes the current time if none is stored.
 * The editor text is formatted from, and parsed into, the full date-time through a converter with
 * a short date style and the given time style.
 */
package com.ixvara.mementofx.ui.controls;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.FormatStyle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;
import javafx.util.converter.LocalDateTimeStringConverter;

import org.apache.commons.lang3.StringUtils;

public class DateTimePicker extends DatePicker {

    // Need to wrap java.time.LocalDateTime since value is final property of DatePicker
    private SimpleObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<>();
    /**
     * Built with a null locale, so the converter uses the default locale.
     */
    private StringConverter<LocalDateTime> dateTimeConverter;

    public DateTimePicker(LocalDateTime time, FormatStyle timeStyle) {
        super(time != null ? time.toLocalDate() : null);

        this.dateTimeConverter = new LocalDateTimeStringConverter(FormatStyle.SHORT, timeStyle, null, getChronology());

        dateTimeValue.set(time);

        setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate object) {
                // Ignores the date it is given and formats the stored date-time, so the editor
                // always shows the time as well.
                return dateTimeConverter.toString(dateTimeValue.get());
            }

            @Override
            public LocalDate fromString(String string) {
                if (StringUtils.isEmpty(string)) {
                    dateTimeValue.set(null);
                } else {
                    try {
                        dateTimeValue.set(dateTimeConverter.fromString(string));
                    }catch (Exception ignored){
                        // On text that fails to parse, the value goes to null and back to the old
                        // value, which sends both changes through the listeners so the picker
                        // re-syncs to the last valid value instead of keeping the bad text.
                        LocalDateTime oldValue = dateTimeValue.get();
                        dateTimeValue.set(null);
                        dateTimeValue.set(oldValue);
                    }
                }
                return dateTimeValue.get() != null ? dateTimeValue.get().toLocalDate() : null;
            }
        });
        // This sync cannot loop: the value listener rebuilds an equal date-time from the same date
        // and time, and setting an equal value sends no change.
        dateTimeValue.addListener((observable, oldValue, newValue) -> valueProperty().set(newValue != null ? newValue.toLocalDate() : null));
        valueProperty().addListener((observable, oldValue, newValue) -> {
            if( newValue == null ){
                dateTimeValue.set(null);
            }else {
                // Picking a date when no date-time is stored takes the current time of day;
                // otherwise the time already stored is kept.
                if( dateTimeValue.get() == null ) {
                    dateTimeValue.set(LocalDateTime.of(newValue, LocalTime.now()));
                }else {
                    dateTimeValue.set(LocalDateTime.of(newValue, dateTimeValue.get().toLocalTime()));
                }
            }
        });
    }

    public StringConverter<LocalDateTime> getDateTimeConverter() {
        return dateTimeConverter;
    }

    private void simulateEnterPressed() {
        getEditor().fireEvent(new KeyEvent(getEditor(), getEditor(), KeyEvent.KEY_PRESSED, null, null, KeyCode.ENTER, false, false, false, false));
    }

    /**
     * Writes the editor text as well, because a change to the time alone leaves the date unchanged
     * and would not update the shown text.
     */
    public void setDateTimeValue(LocalDateTime dateTime) {
        this.dateTimeValue.set(dateTime);
        getEditor().setText(dateTimeConverter.toString(dateTime));
    }

    public LocalDateTime getDateTimeValue() {
        return dateTimeValue.get();
    }

    public SimpleObjectProperty<LocalDateTime> dateTimeValue() {
        return dateTimeValue;
    }
}
