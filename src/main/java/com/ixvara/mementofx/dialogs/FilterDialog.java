/*
 * Loads the filter view, gives the controller the filter and the fields by key, and on OK returns
 * the filter the controller builds.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.FilterDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.scene.control.ButtonType;

/**
 * Edits one filter; the result is the edited filter on OK and null otherwise.
 */
public class FilterDialog extends DialogFXMLBase<LibraryFilter, FilterDialogController> {

    public FilterDialog(LibraryFilter filter, Map<String, FieldTemplate> fields) {
        super("/views/library_filter_dialog.fxml");
        setTitle(CommonStrings.getString("filter"));
        setResizable(true);
        // This must run after super has loaded the FXML, which is what creates the controller.
        getController().setFilter(filter, fields);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(b -> b == ButtonType.OK ? getController().getResult() : null);
    }
}
