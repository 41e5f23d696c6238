/*
 * Resizable dialog for trying out an autofill script against the given rules and library UUID,
 * which are handed to the controller. A Close button ends the dialog, and a left-aligned button
 * empties the output while leaving the dialog open. Whenever the dialog is hidden, the
 * controller's log handler is removed.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.mementofx.controllers.TestScriptDataSourceDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class TestScriptDataSourceDialog extends DialogFXMLBase<Void,TestScriptDataSourceDialogController> {
    public TestScriptDataSourceDialog(AutofillRules rules, String libUUID) {
        super( "/views/test_script_data_source_dialog.fxml");

        setTitle(CommonStrings.getString("autofill.script.test"));
        setResizable(true);
        getController().init(rules, libUUID);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        ButtonType clearButton = new ButtonType(CommonStrings.getString("trigger.clear_output"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().add(clearButton);

        Node clearButtonNode = getDialogPane().lookupButton(clearButton);
        // Consuming the action in a filter keeps the clear button from acting like a normal dialog
        // button, which would close the dialog.
        clearButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            getController().clearOutput();
            event.consume();
        });

        // Runs however the dialog is hidden, whether through Close or the window control, so the
        // log handler is detached on every exit.
        setOnHidden(event -> {
            getController().removeLogHandler();
        });
    }
}
