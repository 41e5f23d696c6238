/*
 * Loads the colour-rules view and gives the controller the current rules and the field template.
 * On OK it returns whatever list the controller builds; Cancel or closing the window gives null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ColorizeRulesDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldValueColorize;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.ButtonType;

/**
 * Edits a field's colour rules; the result is the rule list on OK.
 */
public class ColorizeRulesDialog extends DialogFXMLBase<List<FieldValueColorize.FieldValueColorizeRule>, ColorizeRulesDialogController> {

    public ColorizeRulesDialog(List<FieldValueColorize.FieldValueColorizeRule> rules, FieldTemplate template) {
        super("/views/colorize_rules_dialog.fxml");
        setTitle(CommonStrings.getString("colorize.rules") + " - " + template.getTitle());
        setResizable(true);
        // This must come after super has loaded the FXML, since that is what creates the
        // controller, and before the dialog is shown.
        getController().setRules(rules, template);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(b -> b == ButtonType.OK ? getController().getResult() : null);
    }
}
