/*
 * Builds the row showing an embedded object: a box icon, then the name with an optional gray
 * description below it.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * An embedded object in an entry's view: its name with its description below.
 */
public class EmbeddedObjectCellView {
    private final HBox listCell;

    public EmbeddedObjectCellView(EmbeddedObjectFieldController.EmbeddedObject object) {
        VBox titles = new VBox(2, new Label(object.getTitle()));
        // The description label is added only when the text is neither null nor empty.
        if (StringUtils.isNotEmpty(object.getDescription())) {
            Label description = new Label(object.getDescription());
            description.setStyle("-fx-font-size:0.9em; -fx-text-fill: #777777");
            titles.getChildren().add(description);
        }
        listCell = new HBox(8, new FontIcon("fth-box"), titles);
        listCell.setAlignment(Pos.CENTER_LEFT);
        // The hand cursor is only a visual cue; this class sets no click handler.
        listCell.setCursor(Cursor.HAND);
    }

    public HBox getListCell() {
        return listCell;
    }
}
