// Stand-in for the JavaFX port of Universal Image Loader (no registry serves it): only the members the program calls.
package com.nostra13.universalimageloader.core.listener;

import com.nostra13.universalimageloader.core.assist.FailReason;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class SimpleImageLoadingListener implements ImageLoadingListener {
    @Override public void onLoadingStarted(String imageUri, ImageView view) { }
    @Override public void onLoadingFailed(String imageUri, ImageView view, FailReason failReason) { }
    @Override public void onLoadingComplete(String imageUri, ImageView view, Image loadedImage) { }
}
