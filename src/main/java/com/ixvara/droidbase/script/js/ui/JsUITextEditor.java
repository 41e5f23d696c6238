/*
 * Adds nothing to JsUIText except its own class name for scripts.
 */
package com.ixvara.droidbase.script.js.ui;

/**
 * A one-line text input; scripts read and set its text property.
 */
public class JsUITextEditor extends JsUIText<JsUIText.IUITextBridge> {
    @Override
    public String getClassName() {
        return "JsUITextEditor";
    }
}
