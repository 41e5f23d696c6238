/*
 * Shows a non-empty string cell value as a clickable link while the cell is not editing, and
 * leaves editing and masking to MaskedFieldTableCell. In a colorized column the value becomes a
 * hand-cursor Label styled by FieldTableColumn.colorize. Otherwise it becomes a not-visited
 * Hyperlink inside a left-aligned VBox. Both views route clicks to onLinkClick and clear the cell
 * text, so only the graphic shows.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MaskedURLTableCell<E> extends MaskedFieldTableCell<E> {

    public MaskedURLTableCell(String mask) {
        super(mask);
    }

    /**
     * After the superclass ends the edit, a non-null value is drawn as a link again, so cancelling
     * returns to the view updateItem shows.
     */
    @Override
    public void cancelEdit() {
        super.cancelEdit();
        if(getItem()!=null){
            setHyperlink(getItem());
        }
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Empty strings and the editing state fall through to the superclass display; only a
        // shown, non-empty value is turned into a link.
        if (!isEditing() && !empty && StringUtils.isNotEmpty(item)) {
            setHyperlink(item);
        } else {
            super.updateItem(item, empty);
        }
    }

    private void setHyperlink(String item) {
        if(FieldTableColumn.isColorize(this)){
            Label label = new Label(item);
            FieldTableColumn.colorize(this, label);
            label.setCursor(Cursor.HAND);
            label.setOnMouseClicked((e) -> onLinkClick(item));
            setGraphic(label);
        } else {
            VBox container = new VBox();
            container.setAlignment(Pos.CENTER_LEFT);
            Hyperlink label = new Hyperlink(item);
            label.setVisited(false);
            label.setOnAction(event -> onLinkClick(item));
            label.getStyleClass().add("hyperlink_not_visited");
            label.setFocusTraversable(false);
            container.getChildren().add(label);
            setGraphic(container);
        }
        setText(null);
    }

    @NotNull
    protected void onLinkClick(String item) {
        URIUtils.openURI(item);
    }
}
