/*
 * Keeps the checked state locally until a bridge is attached. After that the live control is the
 * truth: reads pull from it, and writes go to both the field and the control.
 */
package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * A check box; the script function, if any, gets the new state on each change.
 */
public class JsUICheckbox extends JsUIText<JsUICheckbox.IUICheckboxBridge> {
    public interface IUICheckboxBridge extends JsUIText.IUITextBridge {
        boolean isChecked();

        void setChecked(boolean checked);
    }

    private boolean checked;
    private final Function changeAction;

    public JsUICheckbox(boolean checked, Function changeAction) {
        this.checked = checked;
        this.changeAction = changeAction;
        // Registers checked as a hidden script property backed by getChecked and setChecked, so
        // reading or assigning checked in a script calls them.
        defineProperty("checked", JsUICheckbox.class, ScriptableObject.DONTENUM);
    }

    public boolean getChecked() {
        if (bridge != null) {
            // Caches the control's value, so it survives a later setBridge(null).
            checked = bridge.isChecked();
        }
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (bridge != null) {
            bridge.setChecked(checked);
        }
    }

    public Function getChangeAction() {
        return changeAction;
    }

    @Override
    public String getClassName() {
        return "JsUICheckbox";
    }
}
