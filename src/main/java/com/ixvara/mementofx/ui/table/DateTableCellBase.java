/*
 * Base for table cells holding Date values. Text is formatted with the given DateFormat, and
 * editing uses a picker that subclasses create and fill. The picker works on a Temporal type while
 * the cell stores a Date. The picker is created once and reused, with its value refreshed on later
 * edits and updates.
 */
package com.ixvara.mementofx.ui.table;

import java.text.DateFormat;
import java.time.temporal.Temporal;
import java.util.Date;

import javafx.scene.control.ComboBoxBase;

import org.jetbrains.annotations.NotNull;

public abstract class DateTableCellBase<E> extends FieldTableCell<E, Date> {
    private ComboBoxBase<? extends Temporal> datePicker;
    private DateFormat dateFormat;

    public DateTableCellBase(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }

        // A new picker's starting value is left to createDatePicker, and only a reused picker is
        // set from the current item here.
        if (datePicker == null) {
            datePicker = createDatePicker();
            validator(datePicker);
            datePicker.setMinWidth(getWidth() - this.getGraphicTextGap() * 2);
        } else {
            setDatePickerValue(datePicker, getItem());
        }

        super.startEdit();

        setText(null);
        setGraphic(datePicker);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        // A null item shows as an empty string.
        setTextContent(getItem() != null ? format(getItem()) : "");
    }

    @NotNull
    protected String format(Date date) {
        return dateFormat.format(date);
    }

    protected abstract ComboBoxBase<? extends Temporal> createDatePicker();

    /**
     * Subclasses convert the Date to the picker's value type, and date may be null when editing
     * starts on a null item.
     */
    protected abstract void setDatePickerValue(ComboBoxBase<? extends Temporal> datePicker, Date date);

    @Override
    public void updateItem(Date item, boolean empty) {
        super.updateItem(item, empty);

        if(isEmpty() || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (datePicker != null) {
                    setDatePickerValue(datePicker, getItem());
                }
                setText(null);
                setGraphic(datePicker);
            } else {
                setTextContent(getItem() != null ? format(getItem()) : "");
            }
        }
    }
}
