/*
 * Renders Markdown as HTML in a WebView hosted inside a custom Region. Setting the markdown
 * property converts the text with the FlexmarkProcessor, wraps it in a page with default and theme
 * CSS, and loads it into the engine. After each successful load, a bridge object and a click
 * listener are installed, so that link and image clicks reach handlers stored in the
 * configuration. With fit-content enabled, the WebView is also sized to the page's scroll height.
 * Scroll events are redirected to the parent and never reach the WebView.
 */
package com.ixvara.mementofx.markdown.viewer;

import com.ixvara.mementofx.markdown.core.FlexmarkProcessor;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class MarkdownViewer extends Region {

    private final WebView webView;
    private final WebEngine webEngine;
    private final FlexmarkProcessor processor;
    /**
     * Starts empty and never holds null. The constructor's change listener re-renders only when
     * the value changes, so no page loads until a different string is set.
     */
    private final StringProperty markdown = new SimpleStringProperty("");
    private final MarkdownViewerConfiguration configuration;
    /**
     * Held here so the page's reference to the bridge stays reachable.
     */
    private final JavaScriptBridge javaScriptBridge = new JavaScriptBridge();

    /**
     * configuration is dereferenced without a check in setupWebView, so it must be non-null;
     * processor may be null, in which case nothing is ever loaded.
     */
    public MarkdownViewer(MarkdownViewerConfiguration configuration, FlexmarkProcessor processor) {
        this.processor = processor;
        this.configuration = configuration;

        this.webView = new WebView();
        this.webView.getStylesheets().add(
                getClass().getResource("/com/ixvara/mementofx/markdown/markdown-viewer.css").toExternalForm()

        );
        this.webView.getStyleClass().add("markdown-viewer");
        this.webEngine = webView.getEngine();

        // Must run after webEngine is assigned, because it registers the load-state listener on
        // that engine.
        setupWebView();
        getChildren().add(webView);

        // Update content when markdown property changes
        markdown.addListener((obs, oldValue, newValue) -> updateContent());

        // Keep scroll events away from the WebView and forward them to the parent instead.
        this.addEventFilter(ScrollEvent.SCROLL, event -> {
            // The event is consumed and a copy aimed at the parent is fired there, so the WebView
            // never scrolls by itself and the enclosing container gets the wheel input; with no
            // parent the event is dropped.
            event.consume();
            if (getParent() != null) {
                Event newEvent = event.copyFor(event.getSource(), getParent());
                getParent().fireEvent(newEvent);
            }
        });
    }

    public void setMarkdown(String markdown) {
        // null is stored as an empty string.
        this.markdown.set(markdown != null ? markdown : "");
    }

    public String getMarkdown() {
        return markdown.get();
    }

    public StringProperty markdownProperty() {
        return markdown;
    }

    public MarkdownViewerConfiguration getConfiguration() {
        return configuration;
    }

    public void setOnLinkClicked(Consumer<String> handler) {
        if (this.configuration != null) {
            // The handler is stored in the shared configuration, and the bridge looks it up on
            // each click, so a handler set after content has loaded still takes effect.
            this.configuration.withLinkClickHandler(handler);
        }
    }

    public void setOnImageClicked(Consumer<String> handler) {
        if (this.configuration != null) {
            this.configuration.withImageClickHandler(handler);
        }
    }

    /**
     * Reads the page's document scroll height and pins the WebView's preferred, minimum and
     * maximum heights to it, then requests layout so computePrefHeight reports that height. A
     * script failure or a non-number result leaves the sizes unchanged.
     */
    private void adjustWebViewHeight() {
        try {
            Object heightObj = webEngine.executeScript("document.documentElement.scrollHeight");
            if (heightObj instanceof Number) {
                double contentHeight = ((Number) heightObj).doubleValue();
                webView.setPrefHeight(contentHeight);
                // Force the layout to update
                webView.setMinHeight(contentHeight);
                webView.setMaxHeight(contentHeight);
                requestLayout();
            }
        } catch (Exception e) {
            // Ignore errors
        }
    }


    private void setupWebView() {
        // Configure WebView
        webView.setContextMenuEnabled(configuration.isContextMenuEnabled());

        // Set up JavaScript bridge for link and image clicks once content is loaded
        webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            // Each loadContent replaces the document, so the bridge and the click listener are
            // installed again after every successful load.
            if (newState == Worker.State.SUCCEEDED) {
                setupJavaScriptBridge();
                if (configuration.isFitContent()) {
                    adjustWebViewHeight();
                }
            }
        });

        // Read once here, so a later fitContent change neither adds nor removes this listener,
        // although the load listener and computePrefHeight check the flag each time.
        if (configuration.isFitContent()) {
            widthProperty().addListener((observable, oldValue, newValue) -> {
                // Deferred with runLater so the height is measured after the width change has been
                // handled, once the page may have reflowed to a new height.
                Platform.runLater(this::adjustWebViewHeight);
            });
        }

    }

    private void setupJavaScriptBridge() {
        JSObject window = (JSObject) webEngine.executeScript("window");
        // Exposes the bridge as window.markdownViewer, the name that the click script calls into.
        window.setMember("markdownViewer", javaScriptBridge);

        // Add JavaScript to handle link and image clicks
        String script = "document.addEventListener('click', function(e) {" +
                "  if (e.target.tagName === 'A') {" +
                "    e.preventDefault();" +
                "    window.markdownViewer.handleLinkClick(e.target.href);" +
                "  } else if (e.target.tagName === 'IMG') {" +
                "    e.preventDefault();" +
                "    window.markdownViewer.handleImageClick(e.target.src);" +
                "  }" +
                "});";

        webEngine.executeScript(script);
    }

    /**
     * Public, with public methods, so page script can call them through the JavaScript bridge.
     * Each call forwards to the configuration's current handler and does nothing when none is set.
     */
    public class JavaScriptBridge {
        public void handleLinkClick(String url) {
            if (configuration != null && configuration.getLinkClickHandler() != null) {
                configuration.getLinkClickHandler().accept(url);
            }
        }

        public void handleImageClick(String src) {
            if (configuration != null && configuration.getImageClickHandler() != null) {
                configuration.getImageClickHandler().accept(src);
            }
        }
    }

    /**
     * Converts the current markdown and loads it as a full page.
     */
    private void updateContent() {
        if (processor != null) {
            final String html = processor.markdownToHtml(markdown.get());
            String styledHtml = wrapWithStyle(html);
            loadContent(styledHtml);
        }
    }

    private String wrapWithStyle(String htmlContent) {
        // Theme CSS comes after the defaults, so for rules of equal specificity the theme's
        // declarations override the defaults.
        String themeStyles = configuration != null ? configuration.getTheme().toViewerCss() : "";
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta charset='UTF-8'>" +
                "<style>" +
                getDefaultStyles() +
                themeStyles +
                "</style>" +
                "</head>" +
                "<body>" +
                "<div id=\"mydiv\">" + htmlContent + "</div>" +
                "</body>" +
                "</html>";
    }

    /**
     * Baseline styles for body text, headings, code, tables, block quotes, links and images;
     * task-list items lose their bullets and keep a small gap after the checkbox.
     */
    private String getDefaultStyles() {
        return "body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', system-ui, sans-serif;" +
                "        line-height: 1.6; " +
                "color: #333; " +
                "max-width: none; " +
                "margin: 8px;" +
                " } " +
                "h1, h2, h3, h4, h5, h6 { margin-top: 0.0em; margin-bottom: 0.5em; } " +
                "h1 { border-bottom: 1px solid #eee; padding-bottom: 0.3em; } " +
                "h2 { border-bottom: 1px solid #eee; padding-bottom: 0.3em; } " +
                "code { " +
                "background-color: #f6f8fa; " +
                "padding: 0.2em 0.4em; " +
                "border-radius: 3px;" +
                "        font-family: 'SFMono-Regular', Consolas, 'Liberation Mono', Menlo, monospace; " +
                "} " +
                "pre { " +
                "background-color: #f6f8fa; " +
                "padding: 1em; " +
                "border-radius: 6px; " +
                "overflow: auto; " +
                "} " +
                "pre code { " +
                "background-color: transparent; " +
                "padding: 0; " +
                "} " +
                "blockquote { " +
                "border-left: 4px solid #dfe2e5; " +
                "padding-left: 1em; " +
                "margin-left: 0; " +
                "color: #6a737d; " +
                "} " +
                "table { " +
                "border-collapse: collapse; " +
                "width: 100%; " +
                "} " +
                "th, td { " +
                "border: 1px solid #dfe2e5; " +
                "padding: 8px 12px; " +
                "text-align: left; " +
                "} " +
                "th { " +
                "background-color: #f6f8fa; " +
                "font-weight: bold; " +
                "} " +
                "ul ul, ol ol, ul ol, ol ul { " +
                "margin-top: 0; " +
                "margin-bottom: 0; " +
                "} " +
                "a { " +
                "color: #0366d6; " +
                "text-decoration: none; " +
                "} " +
                "a:hover { " +
                "text-decoration: underline; " +
                "} " +
                "img { " +
                "max-width: 100%; " +
                "height: auto; " +
                "} " +
                "li.task-list-item { " +
                "list-style-type: none; " +
                "list-style: none; " +
                "padding-left: 0;" +
                "margin-left: 0;} " +
                "li.task-list-item input[type=\"checkbox\"] {" +
                "margin-right: 0.5em;" +
                "vertical-align: middle;" +
                "} ";
    }

    private void loadContent(String html) {
        webEngine.loadContent(html, "text/html");
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (webView != null) {
            // The WebView always fills the whole region.
            webView.resizeRelocate(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected double computePrefHeight(double width) {
        // With fit-content on, the region's preferred height is whatever adjustWebViewHeight last
        // set on the WebView.
        if (configuration != null && configuration.isFitContent() && webView != null) {
            // Return the preferred height that was set by adjustWebViewHeight()
            return webView.getPrefHeight();
        }
        return super.computePrefHeight(width);
    }


}
