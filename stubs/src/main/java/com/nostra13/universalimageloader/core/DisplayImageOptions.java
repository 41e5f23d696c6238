// Stand-in for the JavaFX port of Universal Image Loader (no registry serves it): only the members the program calls.
package com.nostra13.universalimageloader.core;

import javafx.scene.image.Image;

/**
 * Holds only four settings; each builder call overwrites its value, and unset images stay null and
 * unset flags stay false.
 */
public class DisplayImageOptions {
    final Image imageForEmptyUri;
    final Image imageOnFail;
    final boolean cacheInMemory;
    final boolean cacheOnDisk;

    private DisplayImageOptions(Builder b) {
        imageForEmptyUri = b.imageForEmptyUri;
        imageOnFail = b.imageOnFail;
        cacheInMemory = b.cacheInMemory;
        cacheOnDisk = b.cacheOnDisk;
    }

    public static class Builder {
        private Image imageForEmptyUri, imageOnFail;
        private boolean cacheInMemory, cacheOnDisk;

        public Builder showImageForEmptyUri(Image image) { imageForEmptyUri = image; return this; }
        public Builder showImageOnFail(Image image) { imageOnFail = image; return this; }
        public Builder cacheInMemory(boolean value) { cacheInMemory = value; return this; }
        public Builder cacheOnDisk(boolean value) { cacheOnDisk = value; return this; }
        public DisplayImageOptions build() { return new DisplayImageOptions(this); }
    }
}
