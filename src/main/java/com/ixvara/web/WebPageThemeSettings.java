/*
 * Background settings for a web page theme: a mode string named after the BACKGROUND constants,
 * plus color, image URL and gradient values. Each is a public field with a setter that returns
 * this.
 */
package com.ixvara.web;

import java.io.Serializable;

public class WebPageThemeSettings implements Serializable {

    public static final String BACKGROUND_DEFAULT = "default";
    public static final String BACKGROUND_COLOR = "color";
    public static final String BACKGROUND_IMAGE = "image";
    public static final String BACKGROUND_GRADIENT = "gradient";

    /**
     * Starts as BACKGROUND_DEFAULT, and setBackground takes any string.
     */
    public String background = BACKGROUND_DEFAULT;
    public String backgroundColor = "#0F172A";
    /**
     * Only this background value starts as null, so readers of getBackgroundURL must handle null.
     */
    public String backgroundURL;
    /**
     * Held as one comma-separated string, and this class never splits or checks it.
     */
    public String backgroundGradient = "135,#3B82F6,#8B5CF6";

    public String getBackground() {
        return background;
    }

    public WebPageThemeSettings setBackground(String background) {
        this.background = background;
        return this;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public WebPageThemeSettings setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public String getBackgroundURL() {
        return backgroundURL;
    }

    public WebPageThemeSettings setBackgroundURL(String backgroundURL) {
        this.backgroundURL = backgroundURL;
        return this;
    }

    public String getBackgroundGradient() {
        return backgroundGradient;
    }

    public WebPageThemeSettings setBackgroundGradient(String backgroundGradient) {
        this.backgroundGradient = backgroundGradient;
        return this;
    }
}
