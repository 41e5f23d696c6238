/*
 * Converts between JavaFX colors and packed ARGB ints, hex strings and gradient specs, and picks
 * black or white text for a background.
 */
package com.ixvara.mementofx.utils;

import javafx.scene.paint.Color;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Colors are stored as ARGB ints (0xAARRGGBB).
 */
public class ColorUtils {

    public static Color colorFromInt(int argb) {
        // The unsigned shift keeps alpha within 0..255 even when the int is negative, which it is
        // for every color with alpha of 128 or more.
        return Color.rgb((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, ((argb >>> 24) & 0xFF) / 255.0);
    }

    public static int colorToInt(Color c) {
        // Each channel is rounded to 0..255 and packed into place, so opaque pure red gives
        // 0xFFFF0000.
        return (int) Math.round(c.getOpacity() * 255) << 24 | (int) Math.round(c.getRed() * 255) << 16
                | (int) Math.round(c.getGreen() * 255) << 8 | (int) Math.round(c.getBlue() * 255);
    }

    /**
     * Six hex digits without '#', e.g. "3B82F6"; alpha is dropped.
     */
    public static String getHexString(Color c) {
        return String.format("%06X", colorToInt(c) & 0xFFFFFF);
    }

    /**
     * By perceived brightness (ITU-R BT.601 weights).
     */
    public static boolean isColorDark(Color c) {
        // Pure red scores 0.299, so it counts as dark and gets white text.
        return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() < 0.5;
    }

    public static Color getReadableTextColor(Color background) {
        return isColorDark(background) ? Color.WHITE : Color.BLACK;
    }

    /**
     * "angle,#start,#end" (e.g. "135,#3B82F6,#8B5CF6") as start color, end color and angle; null
     * when it cannot be read.
     */
    public static Triple<Color, Color, Integer> parseGradient(String gradient) {
        if (gradient == null) {
            return null;
        }
        String[] parts = gradient.split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            // The angle comes first in the text but last in the triple. A bad color or a bad angle
            // throws IllegalArgumentException (NumberFormatException is a subclass), which is
            // caught and gives null.
            return Triple.of(Color.web(parts[1].trim()), Color.web(parts[2].trim()), Integer.parseInt(parts[0].trim()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
