/*
 * Passes the argument and a callback that can adjust the controller's property sheet to the
 * controller. It then binds OK to the controller's name field, so an argument cannot be confirmed
 * without a name.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EditScriptArgumentDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.function.Consumer;

import javafx.scene.control.ButtonType;

import org.controlsfx.control.PropertySheet;

/**
 * Edits a script argument; the result is the edited argument on OK. OK needs a name.
 */
public class EditScriptArgumentDialog extends DialogFXMLBase<FieldTemplate, EditScriptArgumentDialogController> {

    public EditScriptArgumentDialog(FieldTemplate argument, Consumer<PropertySheet> propertySheetCustomizer) {
        super("/views/edit_script_argument.fxml");
        setResizable(true);
        getController().init(argument, propertySheetCustomizer);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().name.textProperty().isEmpty());
        // Cancel or closing gives null. On OK the controller builds the returned template.
        setResultConverter(b -> b == ButtonType.OK ? getController().getResult() : null);
    }
}
