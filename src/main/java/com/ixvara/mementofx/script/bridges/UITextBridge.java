/*
 * Editable text follows the same split: getText reads the control on the calling thread and
 * setText is queued to the FX thread, so the new text appears only after the queued call runs.
 */
package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUIText;

import javafx.application.Platform;
import javafx.scene.control.TextInputControl;

/**
 * Links a script text editor to its text field.
 */
public class UITextBridge implements JsUIText.IUITextBridge {
    private final TextInputControl textField;

    public UITextBridge(TextInputControl textField) {
        this.textField = textField;
    }

    @Override
    public String getText() {
        return textField.getText();
    }

    @Override
    public void setText(String text) {
        Platform.runLater(() -> textField.setText(text));
    }
}
