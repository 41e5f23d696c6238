/*
 * Gives the base number cell an editor that accepts only whole numbers.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.ui.controls.IntegerTextField;

import javafx.scene.control.TextField;
import javafx.util.StringConverter;

/**
 * Whole-number cell: Enter commits the typed number, an empty field commits null.
 */
public class IntTableCell<E> extends NumberTableCell<E> {

    public IntTableCell(StringConverter<Number> stringConverter) {
        super(stringConverter);
    }

    @Override
    protected void setNumberToInput(TextField numberInput, Number defValue) {
        // Truncates toward zero, so 3.7 becomes "3"; defValue must not be null.
        numberInput.setText(String.valueOf(defValue.intValue()));
    }

    @Override
    protected TextField createNumberInput() {
        // Starts empty.
        IntegerTextField field = new IntegerTextField(null);
        field.setOnAction(event -> {
            // An invalid field keeps the edit open and commits nothing.
            if (isValid(field)) {
                commitEdit(field.getIntValue());
            }
        });
        return field;
    }
}
