/*
 * Grid cell that shows an entry as a square thumbnail above a label holding one chosen field's
 * value. A double click passes the entry to the click listener. Thumbnails are requested from
 * Universal Image Loader with shared options that use one placeholder for empty or failed URIs and
 * cache on disk and in memory.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.widgets.ListWidgetBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.GridCell;

public class CompactEntriesGridCell extends GridCell<Entry> {
    /**
     * Shared by every cell, with the same gray placeholder for a missing URI and for a failed
     * load.
     */
    public static DisplayImageOptions thumbsDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(new Image("/images/controls/image_place_holder_gray.png"))
            .showImageOnFail(new Image("/images/controls/image_place_holder_gray.png"))
            .cacheOnDisk(true).cacheInMemory(true)
    .build();

    /**
     * Used as both the fit width and the fit height of the image view and as the requested image
     * size, so the thumbnail box is square.
     */
    private final int width;
    private final ListWidgetBuilder.ListWidgetOptions options;
    private final Consumer<Entry> clickListener;

    public CompactEntriesGridCell(final int width, ListWidgetBuilder.ListWidgetOptions options, Consumer<Entry> clickListener) {
        this.width = width;
        this.options = options;
        this.clickListener = clickListener;
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);
        // An empty cell also drops its click handler, so a recycled cell cannot report an old
        // entry.
        if(empty) {
            setGraphic(null);
            setOnMouseClicked(null);
        } else {
            setGraphic(createNodeFromEntry(item));
            setOnMouseClicked(e -> {
                // Single clicks are ignored.
                if (e.getClickCount() == 2) {
                    clickListener.accept(item);
                }
            });
        }
    }

    private Node createNodeFromEntry(Entry item) {
        VBox vBox = new VBox(5);
        vBox.setAlignment(Pos.CENTER);

        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(width);
        imageView.setFitHeight(width);

        // No icon field, or an icon field whose controller is not an ImageFieldController, gives a
        // null URI, which shows the empty-URI placeholder.
        EntryField iconField = item.getIconField().orElse(null);
        // For a width of 100, the thumbnail URI is asked for at 200 while the view and ImageSize
        // stay at 100.
        ImageLoader.getInstance().displayImage(
                iconField != null && iconField.getController() instanceof ImageFieldController imageFieldController ?
                        imageFieldController.getListThumbURI(iconField, width * 2) : null, //double size for display size
                imageView,
                new ImageSize(width, width),
                thumbsDisplayOptions);
        vBox.getChildren().add(imageView);

        // The text comes from options.startRowField, and primaryFont is applied only when it is
        // set.
        Label startRowLabel = new Label(item.obtainFieldValue(options.startRowField));
        if(options.primaryFont != null) {
            options.primaryFont.apply(startRowLabel);
        }
        vBox.getChildren().add(startRowLabel);

        return vBox;
    }
}
