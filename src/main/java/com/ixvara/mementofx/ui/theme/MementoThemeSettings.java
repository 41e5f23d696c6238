/*
 * Immutable theme choice. When applied to a scene it installs the theme and then sets the root's
 * inline font style, which child nodes inherit.
 */
package com.ixvara.mementofx.ui.theme;

import javafx.scene.Scene;

/**
 * The chosen theme with the UI font family ("Default" keeps the theme's font) and size in pixels.
 */
public class MementoThemeSettings {
    public static final String DEFAULT_FONT = "Default";

    private final MementoTheme theme;
    private final String fontFamily;
    private final int fontSize;

    public MementoThemeSettings(MementoTheme theme, String fontFamily, int fontSize) {
        this.theme = theme;
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
    }

    public MementoTheme getTheme() {
        return theme;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void initScene(Scene scene) {
        theme.initScene(scene);
        // Size 14 with family Serif gives -fx-font-size: 14px;-fx-font-family: "Serif"; and
        // setStyle replaces any earlier inline style on the root, so calling initScene again drops
        // the old font.
        String style = "-fx-font-size: " + fontSize + "px;";
        if (fontFamily != null && !fontFamily.isEmpty() && !DEFAULT_FONT.equals(fontFamily)) {
            style += "-fx-font-family: \"" + fontFamily + "\";";
        }
        scene.getRoot().setStyle(style);
    }
}
