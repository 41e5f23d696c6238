/*
 * Extends Rhino's ScriptableObject so scripts can call width, height and tag, each of which
 * returns the view for chaining; the values stay null until set. T is the subclass's bridge
 * interface, filled in by setBridge once a control exists.
 */
package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.ScriptableObject;

/**
 * Base of the views scripts build for dialogs and widgets. Size and tag are set from scripts by
 * chained calls; once rendered, the bridge links the view to its live control.
 */
public abstract class JsUIView<T> extends ScriptableObject {
    protected T bridge;
    private Integer width;
    private Integer height;
    private String tag;

    public JsUIView() {
        // Exposes the three setters as hidden script functions, found by name on this class.
        defineFunctionProperties(new String[]{"width", "height", "tag"}, JsUIView.class, ScriptableObject.DONTENUM);
    }

    public JsUIView<T> width(int width) {
        this.width = width;
        return this;
    }

    public JsUIView<T> height(int height) {
        this.height = height;
        return this;
    }

    public JsUIView<T> tag(String tag) {
        this.tag = tag;
        return this;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public String getTag() {
        return tag;
    }

    public void setBridge(T bridge) {
        this.bridge = bridge;
    }
}
