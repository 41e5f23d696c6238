/*
 * Collects a dialog's settings from script code and hands them to an IJsDialogBuilder for display.
 * Each @JSFunction setter stores one value and returns the same object, so scripts can chain calls
 * such as title(...).text(...).positiveButton(...).show(). show passes this object to the builder,
 * which reads the settings back through the plain getters. setDialogBuilder must run before show,
 * because show calls the builder without a null check.
 */
package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class JsDialog extends ScriptableObject {
    private IJsDialogBuilder dialogBuilder;
    private String title;
    private String text;
    private JsUIView<?> customView;
    private org.mozilla.javascript.Function positiveAction;
    private String positiveText;
    private org.mozilla.javascript.Function negativeAction;
    private String negativeText;
    private org.mozilla.javascript.Function neutralAction;
    private String neutralText;
    /**
     * Defaults to true; only autoDismiss(false) turns it off, and the builder reads it through
     * isAutoDismiss.
     */
    private boolean autoDismiss = true;

    public void setDialogBuilder(IJsDialogBuilder dialogBuilder) {
        this.dialogBuilder = dialogBuilder;
    }

    @JSFunction
    public JsDialog title(String title) {
        this.title = title;
        return this;
    }

    @JSFunction
    public JsDialog text(String text) {
        this.text = text;
        return this;
    }

    @JSFunction
    public JsDialog view(JsUIView<?> customView) {
        this.customView = customView;
        return this;
    }

    @JSFunction
    public JsDialog positiveButton(String text, org.mozilla.javascript.Function action) {
        this.positiveText = text;
        this.positiveAction = action;
        return this;
    }

    @JSFunction
    public JsDialog negativeButton(String text, org.mozilla.javascript.Function action) {
        this.negativeText = text;
        this.negativeAction = action;
        return this;
    }

    @JSFunction
    public JsDialog neutralButton(String text, org.mozilla.javascript.Function action) {
        this.neutralText = text;
        this.neutralAction = action;
        return this;
    }

    @JSFunction
    public JsDialog autoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }



    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public JsUIView<?> getCustomView() {
        return customView;
    }

    public org.mozilla.javascript.Function getPositiveAction() {
        return positiveAction;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public org.mozilla.javascript.Function getNegativeAction() {
        return negativeAction;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public org.mozilla.javascript.Function getNeutralAction() {
        return neutralAction;
    }

    public String getNeutralText() {
        return neutralText;
    }

    public boolean isAutoDismiss() {
        return autoDismiss;
    }

    @JSFunction
    public void show() {
        dialogBuilder.show(this);
    }

    @Override
    public String getClassName() {
        return "JsDialog";
    }
}
