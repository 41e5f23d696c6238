/*
 * Holds a dark flag plus background and foreground colors. From the flag it derives fixed header,
 * link, code-background and border colors and a CSS class name, then formats everything into
 * viewer CSS. Only the two colors come from the record components; every other color is fixed per
 * variant.
 */
package com.ixvara.mementofx.markdown.core;

public record MarkdownTheme(boolean dark, String backgroundColor, String foregroundColor) {

    /**
     * Светлая тема (по умолчанию)
     */
    public static MarkdownTheme defaultTheme() {
        // The light variant, so every derived color takes its non-dark branch.
        return new MarkdownTheme(false, "#ffffff", "#24292e");
    }

    public String headerColor() {
        return dark ? "#58a6ff" : "#005cc5";
    }

    public String linkColor() {
        return dark ? "#58a6ff" : "#0366d6";
    }

    public String codeBackgroundColor() {
        return dark ? "#333333" : "#f6f8fa";
    }

    /**
     * Identical in both variants.
     */
    public String borderColor() {
        return "#bcbcbc";
    }

    public String cssClass() {
        return dark ? "dark-theme" : "light-theme";
    }

    /**
     * CSS для просмотра Markdown с настройками темы
     */
    public String toViewerCss() {
        // The code background fills two slots, pre/code and the table header, so seven arguments
        // fill seven %s placeholders in order.
        return String.format("""
                        body { background-color:%s; color:%s; }
                        h1,h2,h3,h4,h5,h6 { color:%s; }
                        a { color:%s; }
                        pre,code { background-color:%s; }
                        table,th,td { border-color:%s; }
                        th { background-color:%s; }
                        """,
                backgroundColor,
                foregroundColor,
                headerColor(),
                linkColor(),
                codeBackgroundColor(),
                borderColor(),
                codeBackgroundColor());
    }


}
