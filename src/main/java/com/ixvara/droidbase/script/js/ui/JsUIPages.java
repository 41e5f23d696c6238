/*
 * Holds a fixed list of child views; it has no bridge interface of its own, so its bridge type is
 * a plain Object.
 */
package com.ixvara.droidbase.script.js.ui;

import java.util.List;

/**
 * Views shown one page at a time.
 */
public class JsUIPages extends JsUIView<Object> {
    private final List<JsUIView<?>> children;

    public JsUIPages(List<JsUIView<?>> children) {
        this.children = children;
    }

    public List<JsUIView<?>> getChildren() {
        return children;
    }

    @Override
    public String getClassName() {
        return "JsUIPages";
    }
}
