/*
 * Table cell that edits a list of tags as one line of space-separated text. ObjectsTableCell
 * handles the non-editing display and the add action. startEdit swaps in a TextField that is
 * created once and keeps its validation and ControlsFX completion binding. Enter commits the
 * parsed tokens when isValid accepts them. When the column is a colorizing FieldTableColumn, each
 * tag node gets the style that column would give a field holding only that tag.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.TextUtils;

import impl.org.controlsfx.autocompletion.AutoCompletionTextFieldBinding;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.jetbrains.annotations.NotNull;

public class TagsTableCell<E extends Entry> extends ObjectsTableCell<E, String> {
    private TextField tagsInput;
    private Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> suggestionsProvider;

    public TagsTableCell(IObjectOpener<E, String> objectOpener,
                         Function<ObjectsTableCell<E, String>, List<String>> objectCreator,
                         Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> suggestionsProvider) {
        // Tags are plain strings, so the converter maps each one to itself.
        super(TextUtils.creteStringConverter(s -> s), objectOpener, objectCreator);
        this.suggestionsProvider = suggestionsProvider;
    }

    @Override
    public void startEdit() {
        // Editability is checked before calling super, so no editor is built for a read-only cell,
        // table or column.
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }
        super.startEdit();

        if (isEditing()) {
            // The input and its completion binding are created only on the first edit and reused
            // afterwards, so each cell carries a single binding.
            if (tagsInput == null) {
                tagsInput = new TextField();
                validator(tagsInput);
                // The width is taken from the cell at first edit, minus the text gap on both
                // sides; it is not recomputed on later edits.
                tagsInput.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
                new AutoCompletionTextFieldBinding<>(tagsInput, suggestionsProvider) {
                    @Override
                    protected void completeUserInput(String completion) {
                        // Replace the tag currently being typed with the chosen completion
                        List<String> tags = getTagsInputList();
                        // Only the last token is replaced. For the text "java fx" and the
                        // completion "fxml", the result is "java fxml" with the caret at the end.
                        // Because parsing drops empty tokens, runs of spaces collapse to single
                        // spaces, and empty text is left unchanged.
                        if (tags.size() > 0) {
                            tags.set(tags.size() - 1, completion);
                            tagsInput.setText(String.join(" ", tags));
                            tagsInput.positionCaret(tagsInput.getText().length());
                        }
                    }
                };
            }

            // The text is reloaded on every edit because the field is shared across the rows this
            // cell shows; a null item starts the editor empty.
            tagsInput.setText(getItem() != null ? String.join(" ", getItem()) : "");
            tagsInput.setOnAction(event -> {
                if (isValid(tagsInput)) {
                    commitEdit(getTagsInputList());
                    event.consume();
                }
            });

            setText(null);
            setGraphic(tagsInput);
            tagsInput.requestFocus();
            tagsInput.deselect();
            // The caret goes to the end so that typing adds a new tag instead of overwriting the
            // selected text.
            tagsInput.positionCaret(tagsInput.getText().length());
        }
    }

    @NotNull
    private List<String> getTagsInputList() {
        // The text is split on single spaces and empty tokens are dropped, so "a  b " yields [a,
        // b]. Duplicates are kept, and null text gives an immutable empty list.
        return tagsInput.getText() != null ?
                Stream.of(tagsInput.getText().split(" "))
                .map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList()) :
                Collections.emptyList();
    }

    @Override
    protected void onAddObject() {
        // Adding a tag does not create an object directly; it selects this row and opens this
        // cell's editor.
        getTableView().getSelectionModel().clearAndSelect(getIndex());
        getTableView().edit(getIndex(), getTableColumn());
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // updateViewItem is called so the tag display returns once the editor is gone.
        updateViewItem();
    }

    @Override
    public void updateItem(List<String> item, boolean empty) {
        // While a non-empty cell is editing, the parent's updateItem is skipped. The editor stays
        // in place and its text is reloaded from getItem() rather than from the item argument.
        if (!isEmpty() && isEditing()) {
            if (tagsInput != null) {
                tagsInput.setText(getItem() != null ? String.join(" ", getItem()) : null);
            }
            setGraphic(tagsInput);
        } else {
            super.updateItem(item, empty);
        }
    }

    @NotNull
    @Override
    protected Node createObjectNode(E row, String obj) {
        @NotNull Node node = (super.createObjectNode(row, obj));

        // Each tag is wrapped in an EntryField built from the column's template, so the column's
        // colorize rule judges the tag as if it were the whole field value.
        if (FieldTableColumn.isColorize(this) && getTableColumn() instanceof FieldTableColumn fieldTableColumn) {
            FieldTemplate template = fieldTableColumn.getTemplate();
            FieldContent tagContent = new FieldContent();
            tagContent.setStringContent(obj);
            fieldTableColumn.getColorize().setColorStyle(new EntryField(template, tagContent), node);
        }

        return node;
    }
}
