/*
 * Loads HTML into a web view, then measures the content with script once loading succeeds and
 * again whenever the width changes, and sets the preferred height to match. layoutChildren
 * stretches the view over the whole region, so the region's height becomes the view's height.
 */
package com.ixvara.mementofx.ui.controls;

import javafx.concurrent.Worker;
import javafx.scene.layout.Region;
import javafx.scene.web.WebView;

/**
 * Shows HTML in a web view as tall as its content, so the page needs no scroll bar of its own.
 */
public class WebViewFitContent extends Region {
    private final WebView webView = new WebView();

    public WebViewFitContent(String html) {
        webView.setContextMenuEnabled(false);
        getChildren().add(webView);
        // Placeholder height until the first measurement.
        setPrefHeight(30);
        webView.getEngine().getLoadWorker().stateProperty().addListener((o, oldState, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                fitHeight();
            }
        });
        // A new width reflows the text, which changes the height the content needs.
        widthProperty().addListener((o, oldWidth, width) -> fitHeight());
        webView.getEngine().loadContent(html != null ? html : "");
    }

    private void fitHeight() {
        if (webView.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED) {
            return;
        }
        // Takes the bottom of the body's content in page coordinates and adds the body's bottom
        // padding and the largest bottom margin along the body and its chain of last children,
        // since those fall outside the range's box. A page without a body gives 0.
        Object height = webView.getEngine().executeScript(
                "document.body ? (function(){var r=document.createRange();r.selectNodeContents(document.body);"
                        + "var s=getComputedStyle(document.body),m=parseFloat(s.marginBottom)||0;"
                        + "for(var l=document.body.lastElementChild;l;l=l.lastElementChild)m=Math.max(m,parseFloat(getComputedStyle(l).marginBottom)||0);"
                        + "return r.getBoundingClientRect().bottom+window.pageYOffset+(parseFloat(s.paddingBottom)||0)+m;})() : 0");
        if (height instanceof Number number) {
            // Adds 5 px of slack to the measured height.
            setPrefHeight(number.doubleValue() + 5);
        }
    }

    @Override
    protected void layoutChildren() {
        layoutInArea(webView, 0, 0, getWidth(), getHeight(), 0, javafx.geometry.HPos.CENTER, javafx.geometry.VPos.CENTER);
    }
}
