package com.ixvara.mementofx.ui.theme;

/**
 * Code highlight colors (CSS hex) that match an AtlantaFX theme.
 */
public class HighlightJSTheme {
    private final String name;
    private final String background;
    private final String foreground;

    private HighlightJSTheme(String name, String background, String foreground) {
        this.name = name;
        this.background = background;
        this.foreground = foreground;
    }

    public static HighlightJSTheme githubLight() {
        return new HighlightJSTheme("github", "#ffffff", "#24292e");
    }

    public static HighlightJSTheme githubDark() {
        return new HighlightJSTheme("github-dark", "#0d1117", "#c9d1d9");
    }

    public static HighlightJSTheme nordLight() {
        return new HighlightJSTheme("nord-light", "#eceff4", "#2e3440");
    }

    public static HighlightJSTheme nordDark() {
        return new HighlightJSTheme("nord", "#2e3440", "#d8dee9");
    }

    public static HighlightJSTheme dracula() {
        return new HighlightJSTheme("dracula", "#282a36", "#f8f8f2");
    }

    public String getName() {
        return name;
    }

    public String getBackground() {
        return background;
    }

    public String getForeground() {
        return foreground;
    }
}
