/*
 * Shows sort options over a library's fields, preset from the given defaults, and returns the
 * controller's sort options on OK or null otherwise. The controller is initialized in the
 * constructor with the field map, so the dialog must be created with the fields it will sort on.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.SortDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.scene.control.ButtonType;

public class SortDialog extends DialogFXMLBase<SortOptions, SortDialogController>{

    public SortDialog(final Map<String, FieldTemplate> fields, final SortOptions defaultSortOptions){
        super("/views/sort_dialog.fxml");
        setTitle(CommonStrings.getString("sort"));
        UIUtils.setDialogIcon(this, "/images/toolbar/asort-16.png");
        final SortDialogController controller = getController();
        controller.initialize(fields, defaultSortOptions);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        setResultConverter(param -> param == ButtonType.OK? controller.getSortOptions():null );
    }


}
