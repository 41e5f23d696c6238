/*
 * Adds editor settings to MarkdownConfiguration: font, line numbers, wrapping, highlighting,
 * toolbar visibility, theme, auto height, a text-change handler and a library id. Each is set
 * through a chainable method that returns this. MarkdownEditor reads these while applying
 * configuration and keeps this object by reference. withToolbar and withTextChangeHandler calls
 * made through the editor therefore reach the same instance the editor later reads. As a
 * MarkdownConfiguration, it also carries Flexmark extensions and options, and starts with no
 * extensions added.
 */
package com.ixvara.mementofx.markdown.editor;

import com.ixvara.mementofx.markdown.core.MarkdownConfiguration;
import com.ixvara.mementofx.markdown.core.MarkdownTheme;

import java.util.function.Consumer;

/**
 * Конфигурация редактора Markdown
 */
public class MarkdownEditorConfiguration extends MarkdownConfiguration {

    /**
     * Inserted into the editor's inline style as the font family.
     */
    private String fontFamily = "Consolas, 'Liberation Mono', Menlo, monospace";
    /**
     * In pixels; applyConfiguration formats it with %dpx, so 14 becomes "-fx-font-size: 14px;".
     */
    private int fontSize = 14;
    private boolean showLineNumbers = false;
    private boolean wrapText = true;
    private boolean syntaxHighlighting = true;
    private boolean showToolbar = true;

    /**
     * Null means no handler; the editor checks for null before calling it.
     */
    private java.util.function.Consumer<String> textChangeHandler;

    private MarkdownTheme theme = MarkdownTheme.defaultTheme();
    /**
     * Read once when MarkdownEditor is constructed, to choose the text area type. Changing it
     * later does not affect an existing editor.
     */
    private boolean autoHeight;
    /**
     * Only stored and returned here.
     */
    private String sourceLibraryId;

    // Builder методы для fluent API
    public MarkdownEditorConfiguration withFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
        return this;
    }

    public MarkdownEditorConfiguration sourceLibraryId(String sourceLibraryId) {
        this.sourceLibraryId = sourceLibraryId;
        return this;
    }

    public MarkdownEditorConfiguration autoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
        return this;
    }

    public MarkdownEditorConfiguration withFontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public MarkdownEditorConfiguration withLineNumbers(boolean showLineNumbers) {
        this.showLineNumbers = showLineNumbers;
        return this;
    }

    public MarkdownEditorConfiguration withTextWrapping(boolean wrapText) {
        this.wrapText = wrapText;
        return this;
    }

    public MarkdownEditorConfiguration withSyntaxHighlighting(boolean syntaxHighlighting) {
        this.syntaxHighlighting = syntaxHighlighting;
        return this;
    }

    public MarkdownEditorConfiguration withToolbar(boolean showToolbar) {
        this.showToolbar = showToolbar;
        return this;
    }

    /**
     * Replaces any earlier handler; only one is kept.
     */
    public MarkdownEditorConfiguration withTextChangeHandler(java.util.function.Consumer<String> handler) {
        this.textChangeHandler = handler;
        return this;
    }

    /**
     * Supplies the colors and CSS class that MarkdownEditor applies to the text area.
     */
    public MarkdownEditorConfiguration withTheme(MarkdownTheme theme) {
        this.theme = theme;
        return this;
    }

    // Геттеры

    public String getFontFamily() {
        return fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean isShowLineNumbers() {
        return showLineNumbers;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public boolean isSyntaxHighlighting() {
        return syntaxHighlighting;
    }

    public boolean isShowToolbar() {
        return showToolbar;
    }

    public Consumer<String> getTextChangeHandler() {
        return textChangeHandler;
    }

    public MarkdownTheme getTheme() {
        return theme;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public String getSourceLibraryId() {
        return sourceLibraryId;
    }

    /**
     * Создает конфигурацию по умолчанию
     */
    public static MarkdownEditorConfiguration createDefault() {
        // Same as the no-argument constructor: the field defaults and no extensions.
        return new MarkdownEditorConfiguration();
    }
}
