/*
 * A table cell for a list of options, shown as comma-separated text and edited in a check combo
 * box built on first edit. startEdit checks the box's options from the cell's list. Losing focus
 * or Enter commits a new list of the checked options, and Escape cancels back to the text.
 */
package com.ixvara.mementofx.ui;

import java.util.Objects;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

/**
 * Cell holding a list of chosen options, shown comma separated and edited by checking options in
 * a check combo box; leaving the box or pressing Enter commits, Escape cancels.
 */
public class CheckComboBoxTableCell<S, T> extends TableCell<S, ObservableList<T>> {
    private final StringConverter<T> converter;
    private final ObservableList<T> options;
    private CheckComboBox<T> choiceBox;

    /** A null converter shows options by toString(). */
    public CheckComboBoxTableCell(StringConverter<T> converter, ObservableList<T> options) {
        this.converter = converter;
        this.options = options;
    }

    /** Hook to adjust the box once it is made. */
    protected void onCustomizeChoiceBox(CheckComboBox<T> choiceBox) {
    }

    @Override
    public void startEdit() {
        // Editing needs the cell, table and column all editable.
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }
        // The box is built once and reused for later edits, with its listeners and customization
        // hook.
        if (choiceBox == null) {
            choiceBox = new CheckComboBox<>(options);
            if (converter != null) {
                choiceBox.setConverter(converter);
            }
            choiceBox.setMaxWidth(Double.MAX_VALUE);
            choiceBox.focusedProperty().addListener((o, oldFocus, focused) -> {
                // The isEditing check stops a focus loss after Escape or a commit from committing
                // again.
                if (!focused && isEditing()) {
                    commitChecked();
                }
            });
            choiceBox.setOnKeyReleased(e -> {
                if (e.getCode() == KeyCode.ENTER) {
                    commitChecked();
                } else if (e.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                }
            });
            onCustomizeChoiceBox(choiceBox);
        }
        // Checks left from a previous edit are cleared, then the cell's current list is checked; a
        // null list leaves all unchecked.
        choiceBox.getCheckModel().clearChecks();
        if (getItem() != null) {
            getItem().forEach(item -> choiceBox.getCheckModel().check(item));
        }
        super.startEdit();
        setText(null);
        setGraphic(choiceBox);
        choiceBox.requestFocus();
    }

    private void commitChecked() {
        // The checked items are copied into a new list, so later checking in the box does not
        // change the committed value.
        commitEdit(FXCollections.observableArrayList(choiceBox.getCheckModel().getCheckedItems()));
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        showText(getItem());
    }

    @Override
    public void updateItem(ObservableList<T> item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(choiceBox);
        } else {
            showText(item);
        }
    }

    private void showText(ObservableList<T> item) {
        setGraphic(null);
        setText(item == null ? null : item.stream()
                .map(i -> converter != null ? converter.toString(i) : Objects.toString(i))
                .collect(Collectors.joining(", ")));
    }
}
