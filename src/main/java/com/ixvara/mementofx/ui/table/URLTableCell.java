/*
 * String cell that shows non-empty values as clickable links; a click passes the value to
 * URIUtils.openURI. With colorizing on, the link is a colorized Label with a hand cursor;
 * otherwise it is a Hyperlink in a left-aligned VBox. The link is rebuilt after an edit is
 * cancelled and whenever a non-empty item is displayed outside edit mode.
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

public class URLTableCell<E> extends StringFieldTableCell<E> {
    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // The parent's cancel restores plain display, so the link is rebuilt; a null item keeps
        // the parent's rendering.
        if (getItem() != null) {
            setHyperlink(getItem());
        }
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        if (!isEditing() && !empty && StringUtils.isNotEmpty(item)) {
            setHyperlink(item);
        } else {
            // For editing, empty or blank items, the parent runs again so its rendering is the
            // final one.
            super.updateItem(item, empty);
        }
    }

    private void setHyperlink(String item) {
        if (FieldTableColumn.isColorize(this)) {
            Label label = new Label(item);
            FieldTableColumn.colorize(this, label);
            label.setCursor(Cursor.HAND);
            label.setOnMouseClicked(event -> onLinkClick(item));
            setGraphic(label);
        } else {
            VBox container = new VBox();
            container.setAlignment(Pos.CENTER_LEFT);

            var label = new Hyperlink(item);

            label.setVisited(false);
            label.setOnAction(event -> onLinkClick(item));
            label.getStyleClass().add("hyperlink_not_visited");
            // The link is kept out of focus traversal so keyboard focus stays on the table.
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
