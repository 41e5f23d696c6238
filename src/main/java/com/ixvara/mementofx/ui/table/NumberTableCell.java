/*
 * Abstract cell for numeric values, edited in a TextField that subclasses create through
 * createNumberInput and fill through setNumberToInput. Outside editing, values are shown through
 * the StringConverter given at construction. The input is built on the first edit, wired to the
 * column validator and then reused; each edit loads the current value, or 0 when it is null.
 * Escape on key release cancels, and no commit key is handled in this class.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

public abstract class NumberTableCell<E> extends FieldTableCell<E, Number> {

    private TextField numberInput;
    private StringConverter<Number> stringConverter;

    public NumberTableCell(StringConverter<Number> stringConverter) {
        getStyleClass().add("text-field-table-cell");
        this.stringConverter = stringConverter;
    }

    @Override
    public void startEdit() {
        // Returns without editing unless the cell, table and column all allow it.
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }

        if (numberInput == null) {
            numberInput = createNumberInput();
            FieldTableColumn.validator(this, numberInput);
            numberInput.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            numberInput.setOnKeyReleased(t -> {
                if (t.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    t.consume();
                }
            });
        }

        // A null value is passed to the input as 0.
        setNumberToInput(numberInput, getItem() != null ? getItem() : 0);
        super.startEdit();
        setText(null);
        setGraphic(numberInput);
        numberInput.selectAll();
        numberInput.requestFocus();
    }

    /**
     * Called with the current value, or 0 when it is null, each time an edit starts and when the
     * item changes during editing.
     */
    protected abstract void setNumberToInput(TextField numberInput, Number defValue);

    protected abstract TextField createNumberInput();

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        // Null shows as an empty string; any other value is formatted by the converter.
        setTextContent(getItem() != null ? stringConverter.toString(getItem()) : "");
    }

    @Override
    public void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);
        // A null value shows nothing, even on a non-empty row.
        if (isEmpty() || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (numberInput != null) {
                    // Refreshes the reused input when the item changes during editing, using the
                    // same null-to-0 fallback as startEdit.
                    setNumberToInput(numberInput, getItem() != null ? getItem() : 0);
                }
                setText(null);
                setGraphic(numberInput);
            } else {
                setTextContent(getItem() != null ? stringConverter.toString(getItem()) : "");
            }
        }
    }

}
