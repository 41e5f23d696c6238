/*
 * Shows a field template in a list as its title with its type icon on the left and its type name
 * pushed to the right edge.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.kordamp.ikonli.javafx.FontIcon;

public class SimpleFieldTemplateListCell extends ListCell<FieldTemplate> {
    @Override
    protected void updateItem(FieldTemplate item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells clear both text and graphic, so a reused cell shows nothing from its last
        // item.
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            Label title = new Label(item.getTitle());
            title.setGraphic(new FontIcon(item.getController().getIconId()));

            Label type = new Label(CommonStrings.getString(item.getController().getTitle()));

            // The spacer grows to take the free width, keeping at least a 10-pixel gap between
            // title and type.
            Pane spacer = new Pane();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            spacer.setMinSize(10, 1);

            HBox hbox = new HBox(5, title, spacer, type);
            hbox.setAlignment(Pos.CENTER);

            setGraphic(hbox);
        }
    }
}
