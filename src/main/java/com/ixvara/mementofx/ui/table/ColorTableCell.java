/*
 * Table cell for Color values that shows a hex code with a swatch and edits through a ColorPicker.
 * The picker is created on the first edit and reused afterwards. Choosing a color commits it only
 * when the column's validation reports no message for the picker.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.ColorUtils;

import javafx.application.Platform;
import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ColorTableCell<E> extends FieldTableCell<E, Color> {
    private ColorPicker colorPicker;

    @Override
    public void startEdit() {
        // Editing needs the cell, the table and the column to all be editable.
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }

        // A null value opens the picker at transparent.
        Color color = getItem() != null ? getItem() : Color.TRANSPARENT;

        if (colorPicker == null) {
            colorPicker = new ColorPicker(color);
            validator(colorPicker);
            colorPicker.setMinWidth(getWidth() - this.getGraphicTextGap() * 2);
            // The validity check and commit run later via Platform.runLater, not inside the
            // picker's action handler.
            colorPicker.setOnAction(event -> Platform.runLater(() -> {
                if (isValid(colorPicker)) {
                    commitEdit(colorPicker.getValue());
                }
            }));
        } else {
            colorPicker.setValue(color);
        }

        // The base startEdit runs after the picker is ready and before it is swapped in as the
        // graphic.
        super.startEdit();

        setText(null);
        setGraphic(colorPicker);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        updateColor();
    }

    @Override
    public void updateItem(Color item, boolean empty) {
        super.updateItem(item, empty);

        if(isEmpty() || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (colorPicker != null) {
                    colorPicker.setValue(getItem() != null ? getItem() : Color.TRANSPARENT);
                }
                setText(null);
                setGraphic(colorPicker);
            } else {
                updateColor();
            }
        }
    }

    private void updateColor() {
        // Transparent counts as no color, so such cells show blank just like null ones.
        if (getItem() == null || getItem().equals(Color.TRANSPARENT)) {
            setText(null);
            setGraphic(null);
            return;
        }

        // With colorize on, the hex text is shown as a colored label and no swatch is added.
        if (FieldTableColumn.isColorize(this)) {
            // The mask keeps the low 24 bits, printed as six uppercase hex digits.
            setTextContent(String.format("#%06X", 0xFFFFFF & ColorUtils.colorToInt(getItem())));
        } else {
            setText(String.format("#%06X", 0xFFFFFF & ColorUtils.colorToInt(getItem())));
            Rectangle colorRect = new Rectangle();
            colorRect.setFill(getItem());
            colorRect.setWidth(16);
            colorRect.setHeight(16);
            setGraphic(colorRect);
        }
    }
}
