/*
 * Hands the library, the view and the field map to the controller, then guards OK with the
 * controller's validate check.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EditCustomViewController;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;

/**
 * Edits a custom view of a library; OK is refused while the view does not validate. The result
 * is the edited view.
 */
public class EditCustomViewDialog extends DialogFXMLBase<CustomView, EditCustomViewController> {

    public EditCustomViewDialog(LocalLibrary library, CustomView customView, Map<String, FieldTemplate> fields) {
        super("/views/edit_custom_view.fxml");
        setTitle(CommonStrings.getString("custom_view"));
        setResizable(true);
        getController().init(library, customView, fields);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // This filter runs before the dialog's own OK handling. Consuming the event keeps the
        // dialog open and produces no result as long as validate returns false.
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, e -> {
            if (!getController().validate()) e.consume();
        });
        // Cancel or closing gives null.
        setResultConverter(b -> b == ButtonType.OK ? getController().getResult() : null);
    }
}
