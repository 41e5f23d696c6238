/*
 * Table cell for a tree-choice field that displays a list of ChoiceItem objects, either as
 * delimiter-joined text or as colorized labels. Starting an edit replaces the text with a button,
 * and pressing it opens the field controller's popup tree. The codes picked there are mapped back
 * to ChoiceItem objects and committed. The button is built on the first edit and reused
 * afterwards, and the template's controller must be a TreeFieldController because the popup
 * handler casts it.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItems;
import com.ixvara.mementofx.fields.FieldValueColorize;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.TreeFieldController;
import com.ixvara.mementofx.ui.table.FieldTableCell;
import com.ixvara.mementofx.ui.table.FieldTableColumn;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;

public class ChoiceTreeTableCell extends FieldTableCell<Entry, List<ChoiceItem>> {
    private Button popupButton;

    private final FieldTemplate template;
    /**
     * When true, each item shows its full path resolved against items.list(), otherwise only its
     * title.
     */
    private final boolean displayFullPath;
    private final String delimiter;
    private final ChoiceItems items;

    public ChoiceTreeTableCell(FieldTemplate template, boolean displayFullPath, String delimiter, ChoiceItems items) {
        this.template = template;
        this.displayFullPath = displayFullPath;
        this.delimiter = delimiter;
        this.items = items;
    }

    @Override
    public void startEdit() {
        // Leaves the cell untouched unless the cell, the table and the column all allow editing.
        if (!isEditable()
                || !getTableView().isEditable()
                || !getTableColumn().isEditable()) {
            return;
        }

        // Built once and reused, with only its text refreshed on later edits.
        if(popupButton == null) {
            popupButton = new Button(getItemText());
            popupButton.setFocusTraversable(false);
            popupButton.setMaxWidth(Double.MAX_VALUE);
            popupButton.setTextAlignment(TextAlignment.LEFT);
            popupButton.setAlignment(Pos.BASELINE_LEFT);
            popupButton.setOnAction(this::onOpenTreePopup);
            // In JavaFX, KEY_TYPED events carry KeyCode.UNDEFINED, so typing any character cancels
            // the edit, as does an Escape code.
            popupButton.addEventHandler(KeyEvent.KEY_TYPED, event -> {
                KeyCode code = event.getCode();
                if(code.equals(KeyCode.UNDEFINED) || code.equals(KeyCode.ESCAPE)) {
                    cancelEdit();
                }
            });
        } else {
            popupButton.setText(getItemText());
        }

        // The edit state is entered before the graphic swap, and text is cleared so that only the
        // button shows.
        super.startEdit();
        setText(null);
        setGraphic(popupButton);
    }

    private void onOpenTreePopup(final ActionEvent actionEvent){
        // The entry is taken from the table items by this cell's row index.
        final Entry entry = getTableView().getItems().get(getIndex());
        final EntryField field = entry.getField(template.getUuid());
        final TreeFieldController ctl = (TreeFieldController) template.getController();
        // The callback receives the selected codes. It commits only while still editing, so a
        // selection arriving after a cancel is dropped. flatItems flattens the tree so that nested
        // items can match, and the committed order follows the tree, not the selection.
        ctl.showPopupTreeView(entry, field, popupButton, (selected) -> {
            if(isEditing()) {
                commitEdit(ChoiceItem.flatItems(ctl.listItems(template).list()).stream().filter(c ->
                        selected.contains(c.getCode())).collect(Collectors.toList()));
            }
        });
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Restores the same rendering that updateItem would pick for a non-editing cell.
        if (FieldTableColumn.isColorize(this)) {
            setColorizedText(getItem(), (FieldTableColumn) getTableColumn());
        } else {
            setText(getItemText());
            setGraphic(null);
        }
    }

    private String getItemText() {
        // For titles "A" and "B" with delimiter ", " the result is "A, B".
        return getItem().stream().map(i -> displayFullPath ? i.getFullPath(items.list()) : i.title).collect(Collectors.joining(delimiter));
    }

    @Override
    public void updateItem(final List<ChoiceItem> item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(popupButton);
        } else if (FieldTableColumn.isColorize(this)) {
            setColorizedText(item, (FieldTableColumn) getTableColumn());
        } else {
            setText(getItemText());
            setGraphic(null);
        }
    }

    private void setColorizedText(List<ChoiceItem> item, FieldTableColumn<List<ChoiceItem>> fieldTableColumn) {
        FieldValueColorize colorize = fieldTableColumn.getColorize();
        // One label is built per item, using the same text rule as getItemText, then laid out in
        // an HBox with 5 pixel spacing.
        List<Label> labels = MultiChoiceFieldController.createColorizedLabels(colorize, fieldTableColumn.getTemplate(), null,
                item, choiceItem -> displayFullPath ? choiceItem.getFullPath(items.list()) : choiceItem.title);

        HBox hbox = new HBox(5, labels.toArray(new Node[0]));
        hbox.setAlignment(Pos.CENTER_LEFT);
        setGraphic(hbox);
        setText(null);
        setAlignment(Pos.CENTER_LEFT);
    }
}
