/*
 * Image helpers that read an image's dimensions from its header through ImageIO and whiten an
 * image view with a color effect.
 */
package com.ixvara.mementofx.utils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.util.Pair;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtils {
    /**
     * Width and height read from the file header, without decoding the image.
     */
    public static Pair<Double, Double> getImageSize(File file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            // ImageIO gives a null stream when it cannot open the file, and no readers when the
            // format is unknown; both cases raise IOException.
            Iterator<ImageReader> readers = in != null ? ImageIO.getImageReaders(in) : null;
            if (readers == null || !readers.hasNext()) {
                throw new IOException("Unknown image format: " + file.getPath());
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                // Only the first image in the file is measured, by the first reader found.
                return new Pair<>((double) reader.getWidth(0), (double) reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Shows the image's opaque pixels in white, e.g. dark icons on a dark theme.
     */
    public static void makeWhite(ImageView imageView) {
        // Full brightness with every other adjustment at 0 maps each color to white, leaving alpha
        // untouched; this replaces any effect already on the view.
        imageView.setEffect(new ColorAdjust(0, 0, 1, 0));
    }
}
