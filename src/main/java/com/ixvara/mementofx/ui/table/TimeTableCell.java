/*
 * Table cell for a time of day held in a Date. The value is displayed with the given DateFormat
 * and edited in a masked field in HH:mm or HH:mm:ss. Every keystroke re-parses the text to flag
 * bad input. Enter commits when isValid passes, and Escape cancels. Committed Dates carry only
 * hours, minutes and seconds on the epoch-zero date, converted through Calendar in the default
 * time zone.
 */
package com.ixvara.mementofx.ui.table;

import atlantafx.base.controls.MaskTextField;
import atlantafx.base.theme.Styles;

import com.ixvara.mementofx.db.models.FieldTemplate;

import java.text.DateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;

import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;

import org.apache.commons.lang3.time.DateUtils;
import org.kordamp.ikonli.javafx.FontIcon;

public class TimeTableCell<E> extends FieldTableCell<E, Date> {
    private final DateFormat viewFormatter;
    private final DateTimeFormatter editFormatter;
    /**
     * Decides both the edit pattern and the mask, which must agree with each other.
     */
    private final boolean seconds;
    private MaskTextField maskTextField;

    public TimeTableCell(DateFormat viewFormatter, boolean seconds) {
        this.getStyleClass().add("text-field-table-cell");

        this.viewFormatter = viewFormatter;
        this.seconds = seconds;

        // Must match the mask length chosen in startEdit; otherwise every entry fails to parse.
        editFormatter = DateTimeFormatter.ofPattern(seconds ? "HH:mm:ss" : "HH:mm");
    }

    /**
     * Fields are read in the default time zone and milliseconds are dropped, so 14:05:30.250
     * becomes 14:05:30.
     */
    private LocalTime getLocalTime(Date date) {
        Calendar cal = DateUtils.toCalendar(date);
        return LocalTime.of(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    @Override
    public void startEdit() {
        if (!isEditable()
                || !getTableView().isEditable()
                || !getTableColumn().isEditable()) {
            return;
        }

        if (maskTextField == null) {
            // Text the mask admits is still checked by parsing with editFormatter.
            maskTextField = new MaskTextField(seconds ? "29:59:59" : "29:59");
            maskTextField.setLeft(new FontIcon("fth-clock"));
            maskTextField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            // The danger pseudo-class marks text that doesn't parse, whether or not the field is
            // required.
            maskTextField.textProperty().addListener((obs, old, val) -> {
                if (val != null) {
                    maskTextField.pseudoClassStateChanged(Styles.STATE_DANGER, getEditLocalTime() == null);
                }
            });

            validator(maskTextField);

            // Keys are handled on release instead of through setOnAction. For a non-required
            // field, empty or unparseable text passes isValid and commits null through getDate.
            maskTextField.setOnKeyReleased(t -> {
                if (t.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    t.consume();
                } else if (t.getCode() == KeyCode.ENTER && isEditing() && isValid(maskTextField)) {
                    commitEdit(getDate(getEditLocalTime()));
                    t.consume();
                }
            });
        }

        // The shared editor is refilled from the current item on every edit; a null item shows
        // empty text.
        if (getItem() != null) {
            maskTextField.setText(editFormatter.format(getLocalTime(getItem())));
        } else {
            maskTextField.setText("");
        }

        super.startEdit();
        setText(null);
        setGraphic(maskTextField);
        // Selecting all the text lets typing replace the whole time at once.
        maskTextField.selectAll();
        maskTextField.requestFocus();
    }

    @Override
    protected boolean isValid(Control control) {
        LocalTime editedTime = getEditLocalTime();

        FieldTemplate template = ((FieldTableColumn) getTableColumn()).getTemplate();
        return !template.isRequired() || editedTime != null;
    }

    public Date getDate(LocalTime localTime) {
        if (localTime != null) {
            // Every time is placed on the epoch-zero date, so all committed values share one date;
            // 09:30 becomes 09:30:00.000 on that day in the default time zone.
            Calendar cal = DateUtils.toCalendar(new Date(0));
            cal.set(Calendar.HOUR_OF_DAY, localTime.getHour());
            cal.set(Calendar.MINUTE, localTime.getMinute());
            cal.set(Calendar.SECOND, localTime.getSecond());
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
        return null;
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        setTextContent(getItem() != null ? viewFormatter.format(getItem()) : "");
    }

    @Override
    public void updateItem(Date item, boolean empty) {
        super.updateItem(item, empty);

        // Empty cells and null values render blank; otherwise the cell shows the editor while
        // editing and the formatted text when not.
        if (!isEmpty() && item != null) {
            if (isEditing()) {
                if (maskTextField != null && getItem() != null) {
                    maskTextField.setText(editFormatter.format(getLocalTime(getItem())));
                }
                setText(null);
                setGraphic(maskTextField);
            } else {
                setTextContent(getItem() != null ? viewFormatter.format(getItem()) : "");
            }
        } else {
            setText(null);
            setGraphic(null);
        }
    }

    private LocalTime getEditLocalTime() {
        if (maskTextField != null) {
            try {
                // Partial or out-of-range input yields null instead of an exception.
                return LocalTime.parse(maskTextField.getText(), editFormatter);
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        return null;
    }
}
