/*
 * Holds a font as plain fields that convert to and from a JavaFX font and can be applied to
 * labeled controls. fromFont and toFont both go through the same bold and italic flags, so any
 * other weight or posture is lost on a round trip.
 */
package com.ixvara.mementofx.ui.theme;

import com.ixvara.mementofx.utils.ColorUtils;

import javafx.scene.control.Labeled;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * A font stored in JSON options: family, size, style name ("Regular", "Bold", "Italic",
 * "Bold Italic") and an ARGB color, -1 for the default color.
 */
public class FontOptions {
    public String familyDesktop;
    public int size = 14;
    public boolean bold;
    public boolean italic;
    public int color = -1;

    public void setFontStyle(String style) {
        // Matching is by case-insensitive substring: "Bold Italic" sets both flags, "Semibold"
        // counts as bold, and null clears both.
        String s = style != null ? style.toLowerCase() : "";
        bold = s.contains("bold");
        italic = s.contains("italic");
    }

    public Font toFont() {
        return Font.font(familyDesktop, bold ? FontWeight.BOLD : FontWeight.NORMAL,
                italic ? FontPosture.ITALIC : FontPosture.REGULAR, size);
    }

    /**
     * Null when no color is set.
     */
    public Color getFxColor() {
        return color != -1 ? ColorUtils.colorFromInt(color) : null;
    }

    public void apply(Labeled node) {
        node.setFont(toFont());
        Color c = getFxColor();
        // Without a color, the node keeps its current text fill.
        if (c != null) {
            node.setTextFill(c);
        }
    }

    public static FontOptions fromFont(Font font, Color color) {
        FontOptions options = new FontOptions();
        options.familyDesktop = font.getFamily();
        // Size is stored as a whole number rounded half up, so 13.5 becomes 14.
        options.size = (int) Math.round(font.getSize());
        options.setFontStyle(font.getStyle());
        options.color = color != null ? ColorUtils.colorToInt(color) : -1;
        return options;
    }
}
