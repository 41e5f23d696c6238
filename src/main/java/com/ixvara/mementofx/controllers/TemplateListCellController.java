/*
 * Fills one row of a template listing: the title, a star icon shown only when displayFav is true
 * and the item is featured, an author line built from the template.author format pattern, the icon
 * loaded at 48 pixels, and the usage count as text.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class TemplateListCellController extends HBox {
    public Label title;
    public Label author;
    public ImageView icon;
    public Label downloads;

    public void init(ListTemplatesResult.TemplatesListItem item, boolean displayFav) {
        title.setText(item.getTitle());
        if (displayFav && item.isFeatured()) {
            title.setGraphic(new ImageView("/images/toolbar/green-star-16.png"));
        } else {
            title.setGraphic(null);
        }
        author.setText(String.format(CommonStrings.getString("template.author"), item.getAuthor()));
        icon.setImage(LibraryIconLoader.GET.loadIconById(item.getIcon(), 48));
        downloads.setText(item.getUsed().toString());
    }
}
