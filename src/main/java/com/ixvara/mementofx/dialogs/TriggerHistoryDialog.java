/*
 * Lists trigger history items and returns the selected one when the OK button, relabelled as
 * revert, is pressed. That button is disabled while nothing is selected. The controller receives
 * the items before the button is bound to its selection. A separate left-aligned button runs the
 * caller's clear action and then closes the dialog.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.triggers.TriggerHistoryItem;
import com.ixvara.mementofx.controllers.TriggerHistoryDialogController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class TriggerHistoryDialog extends DialogFXMLBase<TriggerHistoryItem,TriggerHistoryDialogController> {
    public TriggerHistoryDialog(List<TriggerHistoryItem> historyItems, Runnable clearRunnable) {
        super( "/views/trigger_history_dialog.fxml");

        setTitle(CommonStrings.getString("versions.history.title"));
        UIUtils.setDialogIcon(this, "/images/toolbar/source-code-32.png");
        setResizable(true);
        // setAll replaces any button types already on the pane, leaving only Cancel and OK before
        // the clear button is appended.
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);

        getController().init(historyItems);

        Button okButton = (Button)getDialogPane().lookupButton(ButtonType.OK);
        okButton.setText(CommonStrings.getString("scripts.history.revert"));
        okButton.disableProperty().bind(getController().getSelected().isNull());

        ButtonType clearHistoryButton = new ButtonType(CommonStrings.getString("scripts.history.clear"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().add(clearHistoryButton);
        Button clearHistoryButtonNode = (Button)getDialogPane().lookupButton(clearHistoryButton);
        // This button is not OK, so the result converter yields null for it; the history is
        // cleared only through clearRunnable.
        clearHistoryButtonNode.setOnAction((actionEvent)->{
            clearRunnable.run();
            close();
        });

        // Only OK returns the selected item; anything else gives null.
        setResultConverter((dialogButton) -> {
            return dialogButton == ButtonType.OK ? getController().getSelected().get(): null;
        });
    }
}
