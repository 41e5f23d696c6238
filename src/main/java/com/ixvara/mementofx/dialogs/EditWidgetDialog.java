/*
 * Lets the controller edit the widget, and makes the controller save it when OK is pressed. The
 * result is the OK button itself, so callers only learn that the edit was confirmed.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EditWidgetDialogController;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits and, on OK, saves a widget. The result is OK once the widget is saved.
 */
public class EditWidgetDialog extends DialogFXMLBase<ButtonType, EditWidgetDialogController> {

    public EditWidgetDialog(Widget widget) {
        super("/views/edit_widget_dialog.fxml");
        setTitle(CommonStrings.getString("widget") + " - " + StringUtils.defaultIfEmpty(widget.getTitle(), widget.getType().getTitle()));
        setResizable(true);
        getController().init(widget);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // The filter does not consume the event, so the dialog closes right after save returns.
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, e -> getController().save());
        setResultConverter(b -> b == ButtonType.OK ? b : null);
    }
}
