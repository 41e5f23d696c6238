/*
 * Immutable pair of background and foreground colors for code highlighting. The private
 * constructor means only the static factories create instances, and each call returns a new object
 * holding fixed CSS hex strings.
 */
package com.ixvara.mementofx.ui.theme;

/**
 * Code highlight colors (CSS hex) that match an AtlantaFX theme.
 */
public class HighlightJSTheme {
    private final String background;
    private final String foreground;

    private HighlightJSTheme(String background, String foreground) {
        this.background = background;
        this.foreground = foreground;
    }

    public static HighlightJSTheme githubLight() {
        return new HighlightJSTheme("#ffffff", "#24292e");
    }

    public static HighlightJSTheme githubDark() {
        return new HighlightJSTheme("#0d1117", "#c9d1d9");
    }

    public static HighlightJSTheme nordLight() {
        return new HighlightJSTheme("#eceff4", "#2e3440");
    }

    public static HighlightJSTheme nordDark() {
        return new HighlightJSTheme("#2e3440", "#d8dee9");
    }

    public static HighlightJSTheme dracula() {
        return new HighlightJSTheme("#282a36", "#f8f8f2");
    }

    /**
     * Both getters return the hex strings unchanged, ready to place in a CSS style.
     */
    public String getBackground() {
        return background;
    }

    public String getForeground() {
        return foreground;
    }
}
