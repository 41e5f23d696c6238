/*
 * File cell variant whose objects are image URIs, each drawn as a 32-pixel thumbnail. The
 * thumbnail URL comes from displayURLBuilder, given the row, the URI and a size of 64. The shared
 * image loader fetches it with memory and disk caching. A double click on a thumbnail opens the
 * file through the inherited open call.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.net.URI;
import java.util.List;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.util.StringConverter;

import org.jetbrains.annotations.NotNull;
import org.reactfx.util.TriFunction;

public class ImageTableCell<E extends Entry> extends FileTableCell<E> {
    private static final int IMAGE_SIZE = 32;
    public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(new Image("/images/controls/empty-image.png"))
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();

    /**
     * Builds the display URL from the row entry, the file URI and the requested pixel size.
     */
    private TriFunction<E, URI, Integer, String> displayURLBuilder;
    public ImageTableCell(StringConverter<URI> fileNameConverter, IObjectOpener<E, URI> fileOpener, Function<ObjectsTableCell<E, URI>, List<URI>> objectCreator, TriFunction<E, URI, Integer, String> displayURLBuilder) {
        super(fileNameConverter, fileOpener, objectCreator);
        this.displayURLBuilder = displayURLBuilder;
    }

    @Override
    @NotNull
    protected Node createObjectNode(E row, URI uri) {
        ImageView imageView = new ImageView();

        imageView.setFitWidth(IMAGE_SIZE);
        imageView.setFitHeight(IMAGE_SIZE);
        imageView.setPreserveRatio(true);

        // Loaded at 64x64, twice the 32-pixel display size.
        ImageLoader.getInstance().displayImage(displayURLBuilder.apply(row, uri, 64), imageView,
                new ImageSize(64, 64), displayOptions);
        imageView.setOnMouseClicked(event -> {
            // Only a primary-button double click opens the file; other clicks do nothing here.
            if (event.getButton() == MouseButton.PRIMARY) {
                if (event.getClickCount() == 2) {
                    open(row, uri, imageView);
                }
            }
        });
        return imageView;
    }

}
