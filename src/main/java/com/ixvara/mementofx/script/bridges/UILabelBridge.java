/*
 * Script text views write to a Label only through Platform.runLater, while getText reads the label
 * directly, so a read just after setText can return the previous text.
 */
package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUIText;

import javafx.application.Platform;
import javafx.scene.control.Label;

/**
 * Links a script text view to its label; changes from the script thread go to the FX thread.
 */
public class UILabelBridge implements JsUIText.IUITextBridge {
    private final Label label;

    public UILabelBridge(Label label) {
        this.label = label;
    }

    @Override
    public String getText() {
        return label.getText();
    }

    @Override
    public void setText(String text) {
        Platform.runLater(() -> label.setText(text));
    }
}
