/*
 * Table cell for a list of ChoiceItem values, edited through CheckComboBoxTableCell over the item
 * list given at construction. When the column is colorized and the cell is not editing, the
 * superclass display is replaced by a row of colored labels.
 * MultiChoiceFieldController.createColorizedLabels builds these labels from each item's title, and
 * an HBox spaces them 5 pixels apart. Without colorizing, the superclass display is kept.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.FieldValueColorize;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class MultiChoiceTableCell extends CheckComboBoxTableCell<Entry, ChoiceFieldControllerBase.ChoiceItem> {

    public MultiChoiceTableCell(List<ChoiceFieldControllerBase.ChoiceItem> items) {
        // The first superclass argument is null, and the choices are put into a new observable
        // list.
        super(null, FXCollections.observableArrayList(items));
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        if (FieldTableColumn.isColorize(this)) {
            // Cancelling lets the superclass restore its view, then rebuilds the colored labels;
            // the cast assumes the cell sits in a FieldTableColumn.
            setColorizedText(getItem(), (FieldTableColumn<ObservableList<ChoiceFieldControllerBase.ChoiceItem>>) getTableColumn());
        }
    }

    @Override
    public void updateItem(ObservableList<ChoiceFieldControllerBase.ChoiceItem> item, boolean empty) {
        super.updateItem(item, empty);
        // The colored view is drawn only for a shown, non-empty list while not editing.
        if (!empty && !item.isEmpty() && !isEditing()) {
            if (FieldTableColumn.isColorize(this)) {
                setColorizedText(item, (FieldTableColumn<ObservableList<ChoiceFieldControllerBase.ChoiceItem>>) getTableColumn());
            }
        }
    }

    private void setColorizedText(List<ChoiceFieldControllerBase.ChoiceItem> item, FieldTableColumn<ObservableList<ChoiceFieldControllerBase.ChoiceItem>> fieldTableColumn) {
        FieldValueColorize colorize = fieldTableColumn.getColorize();
        List<Label> labels = MultiChoiceFieldController.createColorizedLabels(colorize, fieldTableColumn.getTemplate(),
                null, item, choiceItem -> choiceItem.title);
        // Labels are turned into a Node array for the HBox varargs constructor; clearing the text
        // leaves only the labels visible.
        HBox hbox = new HBox(5, labels.toArray(new Node[0]));
        hbox.setAlignment(Pos.CENTER_LEFT);
        setGraphic(hbox);
        setText(null);
        setAlignment(Pos.CENTER_LEFT);
    }

}
