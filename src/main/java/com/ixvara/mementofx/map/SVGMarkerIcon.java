/*
 * Builds a plain JavaScript object that describes a Google Maps marker symbol: a fixed SVG path
 * filled with the given JavaFX colour at full opacity, drawn at twice its size. The nested
 * AnchorPoint wraps a google.maps.Point, which sets the symbol's anchor and lets its coordinates
 * be read back.
 */
package com.ixvara.mementofx.map;

import com.dlsc.gmapsfx.javascript.JavascriptObject;
import com.ixvara.mementofx.utils.ColorUtils;

import javafx.scene.paint.Color;

public class SVGMarkerIcon extends JavascriptObject {

    public SVGMarkerIcon(Color iconColor) {
        super("Object");
        setProperty("path", "M12 2C8.13 2 5 5.13 5 9c0 5.25 7 13 7 13s7-7.75 7-13c0-3.87-3.13-7-7-7zm0 9.5c-1.38 0-2.5-1.12-2.5-2.5s1.12-2.5 2.5-2.5 2.5 1.12 2.5 2.5-1.12 2.5-2.5 2.5z");
        // The colour is turned into a CSS hex value by putting "#" in front of the ColorUtils hex
        // string.
        setProperty("fillColor", "#" + ColorUtils.getHexString(iconColor));
        setProperty("fillOpacity", 1);
        setProperty("strokeWeight", 1);
        setProperty("rotation", 0);
        setProperty("scale", 2);
        // The anchor is given in the path's own coordinate space, so (0, 20) is the point of the
        // drawing that lands on the marker position.
        setProperty("anchor", new AnchorPoint(0.0d, 20.0d));
    }

    public static class AnchorPoint extends JavascriptObject {
        public AnchorPoint(Double x, Double y) {
            super("google.maps.Point", x, y);
        }

        public double getX() {
            return (double) getProperty("x", Double.class);
        }

        public double getY() {
            return (double) getProperty("y", Double.class);
        }
    }
}
