/*
 * Edits the lookup settings of one field. init fills the three choice boxes from the enabled
 * libraries, the chosen library's fields and the aggregation functions, and selects the values
 * stored in options. Only after that does it attach the listeners, so the initial selection does
 * not trigger a save. Each later change writes into the shared options object and calls save,
 * which hands options back to the template's controller. The filter dialog updates options.filter
 * and saves in the same way.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.LookupFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;

/**
 * The lookup of a lookup field (view lookup_field_properties.fxml): which library and field to
 * read, the aggregation function and the filter of the entries read. Each change is saved.
 */
public class LookupFieldPropertiesController {
    @FXML public ChoiceBox<LocalLibrary> library;
    @FXML public ChoiceBox<FieldTemplate> field;
    @FXML public ChoiceBox<IAggrFunction<?>> function;
    @FXML public Button filterButton;

    /**
     * Options object shared with the caller; every listener mutates it in place before saving.
     */
    private LookupFieldController.LookupFieldJsonOptions options;
    private FieldTemplate template;

    public void init(LookupFieldController.LookupFieldJsonOptions options, FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        this.options = options;
        this.template = template;
        library.setConverter(TextUtils.creteStringConverter(l -> l == null ? "" : l.getTitle()));
        field.setConverter(TextUtils.creteStringConverter(f -> f == null ? "" : f.getTitle()));
        function.setConverter(TextUtils.creteStringConverter(f -> f == null ? "" : f.getTitle()));
        library.getItems().setAll(Database.DB.listEnabledLibraries());
        function.getItems().setAll(AggrBuilder.listFunctions());
        // Looks the stored library up by UUID among the enabled ones; a stored library that is
        // disabled or missing leaves the box empty.
        library.setValue(library.getItems().stream().filter(l -> l.getUuid().equals(options.libraryId)).findFirst().orElse(null));
        // Fields must be loaded before the stored field id can be matched against them.
        setFields();
        field.setValue(field.getItems().stream().filter(f -> f.getUuid().equals(options.fieldId)).findFirst().orElse(null));
        function.setValue(options.function != null ? AggrBuilder.getFunctionByCode(options.function) : null);
        library.valueProperty().addListener((o, ov, nv) -> {
            options.libraryId = nv != null ? nv.getUuid() : null;
            // Field and filter are cleared before setFields, so the saved options never pair the
            // new library with the old library's field or filter.
            options.fieldId = null;
            options.filter = null;
            setFields();
            save();
        });
        field.valueProperty().addListener((o, ov, nv) -> {
            options.fieldId = nv != null ? nv.getUuid() : null;
            save();
        });
        function.valueProperty().addListener((o, ov, nv) -> {
            options.function = nv != null ? nv.getCode() : null;
            save();
        });
        // A filter needs a library's fields, so the button stays disabled while no library is
        // chosen.
        filterButton.disableProperty().bind(library.valueProperty().isNull());
    }

    private void setFields() {
        // Only fields whose controller can hold a value are offered, in their natural sort order;
        // with no library the list is empty.
        field.getItems().setAll(library.getValue() == null ? List.of()
                : ModelUtils.getFields(library.getValue().getUuid()).stream().filter(f -> f.getController().isCanHaveValue()).sorted().toList());
    }

    public void onEditFilter(ActionEvent actionEvent) {
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(options.libraryId);
        LibraryFilter filter = LibraryFilter.lookupFilter(options);
        // Starts from the stored filter, or from a fresh one when none is stored.
        FilterDialog dialog = new FilterDialog(Objects.requireNonNullElseGet(filter, LibraryFilter::create), fields);
        dialog.getController().hideFilterName();
        dialog.showAndWait().ifPresent(f -> {
            // A filter that uses no field is stored as null rather than as an empty filter.
            options.filter = f.getUsedFieldUUIDs().isEmpty() ? null : f.toScriptFilterJSON();
            save();
        });
    }

    private void save() {
        template.getController().saveJsonOptions(template, options);
    }
}
