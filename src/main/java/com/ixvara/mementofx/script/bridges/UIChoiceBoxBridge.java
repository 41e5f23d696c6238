/*
 * Lets a script read and set the selected index of a combo box; reads return -1 when nothing is
 * selected, and selection changes are queued to the FX thread with Platform.runLater.
 */
package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUIChoiceBox;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;

/**
 * Links a script choice box to its combo box.
 */
public class UIChoiceBoxBridge implements JsUIChoiceBox.IUIChoiceBoxBridge {
    private final ComboBox<String> comboBox;

    public UIChoiceBoxBridge(ComboBox<String> comboBox) {
        this.comboBox = comboBox;
    }

    @Override
    public int getSelected() {
        return comboBox.getSelectionModel().getSelectedIndex();
    }

    @Override
    public void setSelected(int selected) {
        Platform.runLater(() -> comboBox.getSelectionModel().select(selected));
    }
}
