/*
 * Table cell for a duration stored as a Double, shown as text through the given converter. It is
 * edited with a DurationTextField limited to the min and max time units. The editor is created on
 * the first edit and reused. The action of a customized inner text field commits the editor's
 * value only when every inner field passes the column's validation.
 */
package com.ixvara.mementofx.ui.table;

import atlantafx.base.controls.CustomTextField;

import com.ixvara.mementofx.ui.controls.DurationTextField;
import com.ixvara.units.TimeUnits;

import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

public class DurationTableCell<E> extends FieldTableCell<E, Double> {
    public TimeUnits maxAccuracy;
    public TimeUnits minAccuracy;
    private DurationTextField durationEditor;
    private StringConverter<Double> stringConverter;

    public DurationTableCell(TimeUnits minAccuracy, TimeUnits maxAccuracy, StringConverter<Double> stringConverter) {
        this.maxAccuracy = maxAccuracy;
        this.minAccuracy = minAccuracy;
        this.stringConverter = stringConverter;
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }

        if (durationEditor == null) {
            // A null item starts the editor at 0.
            durationEditor = new DurationTextField(minAccuracy, maxAccuracy, getItem() != null ? getItem() : 0) {
                @Override
                protected void onCustomizeTextField(CustomTextField customTextField) {
                    customTextField.setOnAction(event -> {
                        // One invalid field is enough to block the commit, and the cell stays in
                        // edit mode.
                        if (durationEditor.getTextFields().stream().anyMatch(c -> !isValid(c))) {
                            return;
                        }
                        commitEdit(getValue());
                    });
                }
            };

            durationEditor.setAlignment(Pos.CENTER);
            GridPane.setFillHeight(durationEditor, false);
            GridPane.setValignment(durationEditor, VPos.CENTER);

            // Each inner text field is registered with the column's validation separately, not the
            // editor as a whole.
            durationEditor.getTextFields().forEach(this::validator);
        } else {
            durationEditor.setValue(getItem() != null ? getItem() : 0);
        }

        super.startEdit();

        setText(null);
        setAlignment(Pos.CENTER);

        // The first field's text is selected and focused, so typing replaces it at once.
        durationEditor.getTextFields().stream().findFirst().ifPresent(TextInputControl::selectAll);
        durationEditor.getTextFields().stream().findFirst().ifPresent(javafx.scene.Node::requestFocus);

        setGraphic(durationEditor);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // A null item shows no text rather than a converted zero.
        setTextContent(getItem() != null ? stringConverter.toString(getItem()) : null);
        setGraphic(null);
    }

    @Override
    public void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        if(isEmpty() || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (durationEditor != null) {
                    durationEditor.setValue(getItem() != null ? getItem() : 0);
                }
                setText(null);
                setGraphic(durationEditor);
            } else {
                setTextContent(getItem() != null ? stringConverter.toString(getItem()) : null);
            }
        }
    }
}
