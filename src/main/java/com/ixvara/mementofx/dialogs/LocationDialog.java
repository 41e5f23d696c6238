/*
 * Lets the user pick map objects in an FXML-backed view and returns them as a list. OK is enabled
 * only while the controller's selected map is non-empty. The result is a new ArrayList of that
 * map's values, taken when OK is pressed. The controller's onClose runs each time the dialog is
 * hidden, whichever button closed it.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LocationDialogController;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;
import javafx.util.Callback;

public class LocationDialog extends DialogFXMLBase<List<MapFieldController.MapObject>, LocationDialogController>{

    public LocationDialog(){
        super("/views/location_dialog.fxml");
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.isEmpty(getController().getSelected()));
        setResultConverter(new Callback<ButtonType, List<MapFieldController.MapObject>>() {
            @Override
            public List<MapFieldController.MapObject> call(ButtonType dialogButton) {
                return dialogButton == ButtonType.OK? new ArrayList<>(getController().getSelected().values()): null;
            }
        });
        setOnHidden(event -> getController().onClose());
    }


}
