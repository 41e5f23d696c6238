/*
 * Edits a string cell with a masked field that is built on the first edit and reused afterward.
 * startEdit loads the item into the field and swaps it in as the graphic; cancelEdit and
 * updateItem switch back to the text shown through setTextContent.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.ui.controls.MaskedTextField;

import javafx.scene.input.KeyCode;

/**
 * Text cell edited through a masked field: Enter commits a valid value, Escape cancels.
 */
public class MaskedFieldTableCell<E> extends FieldTableCell<E, String> {
    private final String mask;
    private MaskedTextField textField;

    public MaskedFieldTableCell(String mask) {
        this.mask = mask;
        getStyleClass().add("text-field-table-cell");
    }

    @Override
    public void startEdit() {
        // The cell, the table and the column must all be editable.
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }
        if (textField == null) {
            textField = new MaskedTextField(mask);
            // The validator is attached once, since the same field is reused for every later edit.
            validator(textField);
            textField.setOnAction(event -> {
                // On an invalid value, Enter leaves the edit open and the event unconsumed.
                if (isValid(textField)) {
                    commitEdit(textField.getText());
                    event.consume();
                }
            });
            // Escape is handled on key release.
            textField.setOnKeyReleased(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    event.consume();
                }
            });
        }
        // The text is loaded before super.startEdit, so the field already shows the item when it
        // appears.
        textField.setText(getItem());
        super.startEdit();
        setText(null);
        setGraphic(textField);
        // Focuses the field so typing goes straight into it.
        textField.requestFocus();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        setTextContent(getItem());
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(textField);
        } else {
            setGraphic(null);
            setTextContent(item);
        }
    }
}
