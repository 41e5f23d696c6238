/*
 * Lets the user pick a template container from the standard templates view. The result arrives in
 * one of two ways: through OK, or directly when the controller's selector callback fires. The OK
 * button stays disabled while the controller's selected template is null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.CatalogController;
import com.ixvara.mementofx.controllers.StandardTemplatesDialogController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class StandardTemplatesDialog extends DialogFXMLBase<CatalogController.TemplateContainer,StandardTemplatesDialogController> {
    public StandardTemplatesDialog() {
        super( "/views/standard_templates_dialog.fxml");

        UIUtils.setDialogIcon(this, "/images/toolbar/list2-16.png");
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setTitle(CommonStrings.getString("library.new.templates"));

        // The selector callback sets the result itself and closes, so the result converter below
        // does not choose the value on this path.
        getController().setOnSelector(o->{
            setResult(o);
            close();
        });

        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        okButton.disableProperty().bind(getController().selectedTemplate().isNull());

        // Only OK returns the selection; Cancel or closing the window yields null.
        setResultConverter(dialogButton -> {
            return dialogButton == ButtonType.OK ? getController().selectedTemplate().get(): null;
        });
    }
}
