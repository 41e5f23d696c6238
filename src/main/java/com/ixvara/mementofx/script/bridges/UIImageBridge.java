/*
 * Lets a script show an image in an ImageView by URI, switching to the FX thread for the change.
 */
package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUIImage;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Links a script image to its image view. Images load in the background from their URI.
 */
public class UIImageBridge implements JsUIImage.IUIImageBridge {
    private final ImageView imageView;

    public UIImageBridge(ImageView imageView) {
        this.imageView = imageView;
    }

    public static void setImage(ImageView imageView, String image) {
        // A null or empty URI clears the view; the true flag loads the image in the background so
        // the FX thread does not wait for it.
        imageView.setImage(image == null || image.isEmpty() ? null : new Image(image, true));
    }

    @Override
    public void setImage(String image) {
        Platform.runLater(() -> setImage(imageView, image));
    }
}
