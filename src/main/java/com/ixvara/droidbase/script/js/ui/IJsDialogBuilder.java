/*
 * Takes a finished JsDialog and displays it.
 */
package com.ixvara.droidbase.script.js.ui;

/**
 * Shows a dialog a script has described.
 */
public interface IJsDialogBuilder {
    void show(JsDialog dialog);
}
