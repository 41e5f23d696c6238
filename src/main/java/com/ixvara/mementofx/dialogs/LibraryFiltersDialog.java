/*
 * Edits a library's list of filters in an FXML-backed dialog. The controller receives the current
 * filters, the selected filter id and the field templates before the dialog is shown. On OK the
 * result is the controller's edited list; Cancel yields null, so the caller gets nothing to apply.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LibraryFiltersController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Map;

import javafx.scene.control.ButtonType;
import javafx.util.Callback;

public class LibraryFiltersDialog extends DialogFXMLBase<List<LibraryFilter>, LibraryFiltersController> {

    public LibraryFiltersDialog(List<LibraryFilter> filters, String selectedFilterId, Map<String, FieldTemplate> fields) {
        super("/views/library_edit_filters_dialog.fxml");
        UIUtils.setDialogIcon(this, "/images/toolbar/filled-filter-16.png");
        // The controller is filled here in the constructor, so its view already holds the filters
        // when the dialog first appears.
        getController().setFilters(filters, selectedFilterId, fields);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setTitle(CommonStrings.getString("filters"));
        setResultConverter(new Callback<ButtonType, List<LibraryFilter>>() {
            @Override
            public List<LibraryFilter> call(ButtonType dialogButton) {
                return dialogButton == ButtonType.OK? getController().getResult(): null;
            }
        });
    }
}
