/*
 * Fills one autofill suggestion row. When haveIcons is set, the picture slot is shown on every
 * row, even one without a picture, so the titles stay aligned. An empty description is hidden and
 * takes no space.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.SourceProduct;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.StringUtils;

/**
 * One suggestion of an autofill source (view source_product_list_cell.fxml): its picture, title
 * and description. The picture column shows only when some suggestion has a picture.
 */
public class SourceProductListCellController {
    @FXML public ImageView image;
    @FXML public Label title;
    @FXML public Label description;

    public void init(SourceProduct product, boolean haveIcons) {
        title.setText(product.getTitle());
        description.setText(product.getDescription());
        description.setVisible(StringUtils.isNotEmpty(product.getDescription()));
        description.setManaged(description.isVisible());
        image.setVisible(haveIcons);
        image.setManaged(haveIcons);
        if (haveIcons && StringUtils.isNotEmpty(product.getImageURL())) {
            // The picture loads in the background, scaled to fit within 96 by 96 with its aspect
            // ratio kept and smooth filtering.
            image.setImage(new Image(product.getImageURL(), 96, 96, true, true, true));
        }
    }
}
