/*
 * A stacked pair of editors for the value a write-field block stores, toggled by the model's
 * editFieldMode property. When the mode is off, an expression field bound to valueProperty is
 * shown. When it is on, the field type's own card editor is shown, and each edit is serialised
 * into contentProperty as "@" followed by JSON. The two buttons passed in flip the mode, and each
 * is visible only in the mode it leaves. setField swaps the direct editor when the target field
 * changes.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class FieldValueEditor extends StackPane {
    private final Pane directValuePane;

    public FieldValueEditor(ButtonBase editFielValueButton,
                            ButtonBase editFieldExpressionButton,
                            WriteFieldBlockEditor.WriteFieldBlockViewModel model,
                            AutoBlockContext blockContext,
                            boolean compact) {
        // Binding managed to visible lets a hidden button give up its layout space instead of
        // leaving a gap.
        editFielValueButton.visibleProperty().bind(model.editFieldModeProperty().not());
        editFielValueButton.managedProperty().bind(editFielValueButton.visibleProperty());
        editFielValueButton.setOnAction(actionEvent -> model.editFieldModeProperty().set(true));

        editFieldExpressionButton.visibleProperty().bind(model.editFieldModeProperty());
        editFieldExpressionButton.managedProperty().bind(editFieldExpressionButton.visibleProperty());
        editFieldExpressionButton.setOnAction(actionEvent -> model.editFieldModeProperty().set(false));

        // In compact mode no label is passed, so the field shows without its "value" caption.
        var expressionValueField = new AutoBlockValueField(
                compact ? null : "value",
                model.valueProperty(),
                () -> new DefaultAutoBlockValuesSource(blockContext),
                compact);
        expressionValueField.visibleProperty().bind(model.editFieldModeProperty().not());
        expressionValueField.managedProperty().bind(expressionValueField.visibleProperty());

        directValuePane = new VBox();
        directValuePane.visibleProperty().bind(model.editFieldModeProperty());
        directValuePane.managedProperty().bind(directValuePane.visibleProperty());
        // The direct editor can only be built once a field is known; otherwise setField adds it
        // later.
        if (model.fieldProperty().get() != null) {
            directValuePane.getChildren().add(createEditFieldNode(model, model.fieldProperty().get()));
        }

        getChildren().addAll(expressionValueField, directValuePane);
    }

    public void setField(WriteFieldBlockEditor.WriteFieldBlockViewModel model, FieldTemplate fieldTemplate) {
        // Clearing first keeps at most one direct editor in the pane; a null template leaves it
        // empty and keeps the stored content.
        directValuePane.getChildren().clear();
        if (fieldTemplate != null) {
            // Content from the previous field is reset so the new editor, which reads
            // contentProperty below, starts empty instead of parsing another type's JSON.
            model.contentProperty().setValue(null);
            directValuePane.getChildren().add(createEditFieldNode(model, fieldTemplate));
        }
    }

    private Node createEditFieldNode(WriteFieldBlockEditor.WriteFieldBlockViewModel blockViewModel, FieldTemplate fieldTemplate) {
        // stored content is "@" followed by the JSON value
        var field = EntryField.create(fieldTemplate,
                blockViewModel.contentProperty().isNotEmpty().get() ? blockViewModel.contentProperty().getValue().substring(1) : null);
        // The card editor is built with directValuePane as its container.
        var fieldNode = fieldTemplate.getController().createCardEdit(field, directValuePane);

        // On every change in the card editor, the change is written back to the field and
        // re-serialised into the model.
        field.getController().setEditFieldChangeListener(
                fieldNode,
                field,
                (f) -> onEditFieldValue(blockViewModel, fieldNode, f));

        return fieldNode;
    }

    private Void onEditFieldValue(
            WriteFieldBlockEditor.WriteFieldBlockViewModel blockViewModel, Node fieldNode, com.ixvara.mementofx.db.models.EntryField field) {
        // Copies the editor's current input into the field before its content is read.
        field.getController().saveCardEdit(fieldNode, field);
        // For example, content "abc" is written by Gson as "\"abc\"" and stored as "@\"abc\"",
        // which createEditFieldNode turns back into JSON by dropping the first character.
        blockViewModel.contentProperty().set("@" + ModelUtils.gson.toJson(field.getContent()));
        // The listener's result is a Void, so null is the only value to return.
        return null;
    }
}
