/*
 * Combo box cell for a single ChoiceItem that reuses the JavaFX ComboBoxTableCell editor but draws
 * drop-down entries with SingleChoiceFieldController.ChoiceItemCell. Outside editing, a colorized
 * column shows the item's title as a colored label with its icon. Otherwise the superclass text is
 * kept, and only the 16-pixel icon, if there is one, is set as the graphic. cancelEdit puts the
 * colored label back after the superclass ends the edit.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.ImageView;

public class SingleChoiceTableCell<S> extends ComboBoxTableCell<S, ChoiceFieldControllerBase.ChoiceItem> {

    public SingleChoiceTableCell(ObservableList<ChoiceFieldControllerBase.ChoiceItem> items) {
        super(items);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // The superclass puts its ComboBox in the graphic while editing; the cell factory is set
        // on each edit so list entries render through ChoiceItemCell.
        ComboBox<ChoiceFieldControllerBase.ChoiceItem> choiceBox = (ComboBox<ChoiceFieldControllerBase.ChoiceItem>) getGraphic();
        if(choiceBox!=null){
            choiceBox.setCellFactory((param)-> new SingleChoiceFieldController.ChoiceItemCell());
        }
    }

    @Override
    public void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {
        super.updateItem(item, empty);

        if (!isEmpty() && !isEditing() && item != null) {
            if (FieldTableColumn.isColorize(this)) {
                setColorizeLabel(item);
            } else {
                // A null graphic clears any icon left from an item this reused cell showed before.
                setGraphic(item.isHaveIcon() ? new ImageView(item.getIcon(16)) : null);
            }
        }
    }

    private void setColorizeLabel(ChoiceFieldControllerBase.ChoiceItem item) {
        Label label = new Label(item.title);
        if(item.isHaveIcon()){
            label.setGraphic(new ImageView(item.getIcon(16)));
        }
        FieldTableColumn.colorize(this, label);
        setGraphic(label);
        // Text is cleared so the title appears only once, inside the label.
        setText(null);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        if (FieldTableColumn.isColorize(this) && getItem() != null) {
            setColorizeLabel(getItem());
        }
    }

}
