/*
 * Number cell whose editor is a decimal text field using the real field's format; pressing Enter
 * commits the parsed value.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.ui.controls.DoubleTextField;

import javafx.scene.control.TextField;
import javafx.util.StringConverter;

/**
 * Decimal-number cell: Enter commits the typed number, an empty field commits null.
 */
public class RealTableCell<E> extends NumberTableCell<E> {

    public RealTableCell(StringConverter<Number> stringConverter) {
        super(stringConverter);
    }

    /**
     * The cast holds because createNumberInput always returns a DoubleTextField.
     */
    @Override
    protected void setNumberToInput(TextField numberInput, Number defValue) {
        ((DoubleTextField) numberInput).setNumberValue(defValue);
    }

    @Override
    protected TextField createNumberInput() {
        DoubleTextField field = new DoubleTextField(null, RealFieldController.format);
        field.setOnAction(event -> {
            // Invalid text commits nothing, so the cell stays in edit mode until the text is
            // corrected or the edit is cancelled.
            if (isValid(field)) {
                commitEdit(field.getDoubleValue());
            }
        });
        return field;
    }
}
