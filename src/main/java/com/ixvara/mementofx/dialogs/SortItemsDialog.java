/*
 * Shows an FXML-backed dialog that passes a list of titled items to its controller and, when
 * closed, returns the controller's current list or null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.controllers.SortItemsDialogController;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.ButtonType;

public class SortItemsDialog<T extends ITitledObject> extends DialogFXMLBase<List<T>,SortItemsDialogController<T>> {
    public SortItemsDialog(List<T> items) {
        super( "/views/sort_items_dialog.fxml");
        setTitle(CommonStrings.getString("queries"));
        getController().init(items);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        // The converter checks the button's data, not its identity, so any cancel-type button
        // gives null and every other button returns the list.
        setResultConverter((param)->{
            if(param.getButtonData().isCancelButton())
                return null;
            else
                return getController().getItems();
        });
    }
}
