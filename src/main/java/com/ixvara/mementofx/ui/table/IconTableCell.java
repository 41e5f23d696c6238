/*
 * Table cell that shows an icon loaded from the path in its item, reusing one ImageView per cell
 * and clearing the graphic for empty rows.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class IconTableCell<T>  extends TableCell<T, String>  {
    private final ImageView imageView = new ImageView();

    @Override
    protected void updateItem(String iconPath, boolean empty) {
        super.updateItem(iconPath, empty);

        if (empty || iconPath == null) {
            setGraphic(null);
        } else {
            // The image is decoded at 48x48 with ratio kept and smoothing on, then fit into 24x24.
            Image image = new Image(iconPath, 48, 48, true, true);
            imageView.setFitWidth(24);
            imageView.setFitHeight(24);
            imageView.setImage(image);
            setGraphic(imageView);
        }
    }
}
