/*
 * Groups child views under one parent; the children list and orientation are fixed at construction
 * and only read back through getters.
 */
package com.ixvara.droidbase.script.js.ui;

import java.util.List;

/**
 * A row (orientation 0) or column (1) of views.
 */
public class JsUILayout extends JsUIView<Object> {
    private final List<JsUIView<?>> children;
    /**
     * Values other than 0 and 1 are stored as given.
     */
    private final int orientation;

    public JsUILayout(List<JsUIView<?>> children, int orientation) {
        this.children = children;
        this.orientation = orientation;
    }

    public List<JsUIView<?>> getChildren() {
        return children;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public String getClassName() {
        return "JsUILayout";
    }
}
