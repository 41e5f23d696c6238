// Stand-in for the JavaFX port of Universal Image Loader (no registry serves it): only the members the program calls.
package com.nostra13.universalimageloader.core.imageaware;

import javafx.scene.image.ImageView;

/** An ImageView with the URI last asked for it, so a late result for an older URI is dropped. */
public class ImageAware {
    private static final String KEY = "image-loader-uri";
    private final ImageView view;

    public ImageAware(ImageView view) { this.view = view; }
    public ImageView getWrappedView() { return view; }
    public void setUri(String uri) { view.getProperties().put(KEY, uri); }
    public String getUri() { return (String) view.getProperties().get(KEY); }
}
