/*
 * Viewer options layered on the shared MarkdownConfiguration, set through chained methods that
 * each return this. Defaults are an enabled context menu, the default theme, fit-content off and
 * no click handlers. The viewer reads the context-menu flag once at construction, the theme on
 * every content update and the handlers on every click.
 */
package com.ixvara.mementofx.markdown.viewer;

import com.ixvara.mementofx.markdown.core.MarkdownConfiguration;
import com.ixvara.mementofx.markdown.core.MarkdownTheme;

import java.util.function.Consumer;

public class MarkdownViewerConfiguration extends MarkdownConfiguration {

    private boolean enableContextMenu = true;
    /**
     * When null, the bridge ignores link clicks; the same holds for imageClickHandler and image
     * clicks.
     */
    private Consumer<String> linkClickHandler;
    private Consumer<String> imageClickHandler;
    private MarkdownTheme theme = MarkdownTheme.defaultTheme();
    private boolean fitContent;


    public MarkdownViewerConfiguration withContextMenu(boolean enableContextMenu) {
        this.enableContextMenu = enableContextMenu;
        return this;
    }

    public MarkdownViewerConfiguration fitContent(boolean fitContent) {
        this.fitContent = fitContent;
        return this;
    }

    public MarkdownViewerConfiguration withLinkClickHandler(Consumer<String> handler) {
        this.linkClickHandler = handler;
        return this;
    }

    public MarkdownViewerConfiguration withImageClickHandler(Consumer<String> handler) {
        this.imageClickHandler = handler;
        return this;
    }

    /**
     * The theme's viewer CSS is placed in the page on every render, so a new theme shows from the
     * next markdown change onward.
     */
    public MarkdownViewerConfiguration withTheme(MarkdownTheme theme) {
        this.theme = theme;
        return this;
    }

    // Getters
    public boolean isContextMenuEnabled() {
        return enableContextMenu;
    }

    public Consumer<String> getLinkClickHandler() {
        return linkClickHandler;
    }

    public Consumer<String> getImageClickHandler() {
        return imageClickHandler;
    }

    public MarkdownTheme getTheme() {
        return theme;
    }

    public static MarkdownViewerConfiguration createDefault() {
        return new MarkdownViewerConfiguration();
    }


    public boolean isFitContent() {
        return fitContent;
    }
}
