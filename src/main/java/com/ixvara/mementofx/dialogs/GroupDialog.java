/*
 * Loads the grouping view and fills its controller with the fields and the default options. OK
 * returns whatever group options the controller then holds.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.GroupDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.scene.control.ButtonType;

/**
 * Chooses the grouping fields; the result is the controller's group options on OK and null
 * otherwise.
 */
public class GroupDialog extends DialogFXMLBase<GroupOptions, GroupDialogController> {

    public GroupDialog(Map<String, FieldTemplate> fields, GroupOptions defaultGroupOptions) {
        super("/views/group_dialog.fxml");
        setTitle(CommonStrings.getString("group"));
        getController().initialize(fields, defaultGroupOptions);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // The options are read from the controller only when OK is pressed, so choices made before
        // Cancel never leave the dialog.
        setResultConverter(b -> b == ButtonType.OK ? getController().getGroupOptions() : null);
    }
}
