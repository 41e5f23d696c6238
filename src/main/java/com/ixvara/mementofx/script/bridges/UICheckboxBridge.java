/*
 * Lets a script read and change a JavaFX check box. Reads happen at once on the calling thread,
 * while writes are queued with Platform.runLater to run on the FX thread, so a read right after a
 * write may still return the old value.
 */
package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUICheckbox;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;

/**
 * Links a script check box to its control.
 */
public class UICheckboxBridge implements JsUICheckbox.IUICheckboxBridge {
    private final CheckBox checkBox;

    public UICheckboxBridge(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public boolean isChecked() {
        return checkBox.isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        Platform.runLater(() -> checkBox.setSelected(checked));
    }

    @Override
    public String getText() {
        return checkBox.getText();
    }

    @Override
    public void setText(String text) {
        Platform.runLater(() -> checkBox.setText(text));
    }
}
