/*
 * Text table cell for string values. On each edit it takes the TextField that TextFieldTableCell
 * shows, adds FieldTableColumn validation, and lets Enter commit only when
 * FieldTableColumn.isValid accepts the text. When a suggestion provider is given, it also binds
 * ControlsFX auto-completion to that field. Outside edit mode, non-empty values can be drawn as a
 * colorized Label instead of plain text.
 */
package com.ixvara.mementofx.ui.table;

import java.util.Collection;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

public class StringFieldTableCell<E> extends TextFieldTableCell<E, String> {
    /**
     * Supplies completion suggestions; while it is null, no auto-completion is bound.
     */
    Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> suggestionProvider;
    private AutoCompletionBinding<String> autoCompletionBinding;
    private TextField autoCompletionField;

    public StringFieldTableCell() {
        super(new DefaultStringConverter());
    }

    public StringFieldTableCell(Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> suggestionProvider) {
        super(new DefaultStringConverter());
        this.suggestionProvider = suggestionProvider;
    }

    @Override
    public void startEdit() {
        super.startEdit();

        // super.startEdit may decline to enter edit mode, and the graphic is a TextField only
        // while the inherited editor is shown, so both are checked before the field is touched.
        if (isEditing() && getGraphic() instanceof TextField) {
            final TextField textField = (TextField) this.getGraphic();

            FieldTableColumn.validator(this, textField);

            textField.setOnAction(
                    event -> {
                        if (FieldTableColumn.isValid(this, textField)) {
                            commitEdit(getConverter().fromString(textField.getText()));
                            event.consume();
                        }
                    });

            // If the same TextField comes back on a later edit, it keeps its existing binding and
            // no second popup is added. A different field gets the old binding disposed before the
            // new one is created.
            if (suggestionProvider != null && textField != autoCompletionField) {
                if (autoCompletionBinding != null) {
                    autoCompletionBinding.dispose();
                }
                autoCompletionBinding = TextFields.bindAutoCompletion(textField, suggestionProvider);
                autoCompletionField = textField;
            }
        }
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        // The colorized Label replaces the parent's text only in display mode and only for
        // non-empty text; in every other case the parent's rendering stands.
        if (!empty && !isEditing() && FieldTableColumn.isColorize(this) && StringUtils.isNotEmpty(item)) {
            Label label = new Label(item);
            FieldTableColumn.colorize(this, label);

            setGraphic(label);
            setText(null);
        }
    }
}
