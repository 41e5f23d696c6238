/*
 * Reuses JsUIText's text bridge and adds an icon and a click callback, both fixed at construction.
 * The class name is the type name Rhino reports to scripts.
 */
package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.Function;

/**
 * A button with a text, an optional library icon id and a script function run on click.
 */
public class JsUIButton extends JsUIText<JsUIText.IUITextBridge> {
    private final String icon;
    private final Function clickAction;

    public JsUIButton(String icon, Function clickAction) {
        this.icon = icon;
        this.clickAction = clickAction;
    }

    public String getIcon() {
        return icon;
    }

    public Function getClickAction() {
        return clickAction;
    }

    @Override
    public String getClassName() {
        return "JsUIButton";
    }
}
