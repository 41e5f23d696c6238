/*
 * Lets the user rename a script argument and edit its type's properties in a property sheet.
 * getResult() then copies the trimmed name back onto the same FieldTemplate. init() must run
 * before getResult(), because it stores the argument that getResult() writes to. The sheet edits
 * the argument through the properties that the argument's own field controller builds.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;

import java.util.List;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import org.controlsfx.control.PropertySheet;

/**
 * Edits a script argument, which is a field template outside any library: its name and the
 * properties of its type (view edit_script_argument.fxml).
 */
public class EditScriptArgumentDialogController {
    @FXML public TextField name;
    @FXML public PropertySheet propertySheet;

    private FieldTemplate argument;

    public void init(FieldTemplate argument, Consumer<PropertySheet> propertySheetCustomizer) {
        this.argument = argument;
        name.setText(argument.getTitle());
        propertySheet.setSearchBoxVisible(false);
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        // The field controller gets a fields getter that sees only this argument and no library.
        // Any property that lists fields therefore shows just the argument itself, and
        // isLibraryFields() reports false.
        propertySheet.getItems().setAll(argument.getController().getFieldProperties(argument, new ILibraryFieldsGetter() {
            @Override
            public List<FieldTemplate> getFields() {
                return List.of(argument);
            }

            @Override
            public LocalLibrary getLibrary() {
                return null;
            }

            @Override
            public boolean isLibraryFields() {
                return false;
            }
        }));
        // The customizer runs last, after the items are set, so it sees the properties just built;
        // null skips it.
        if (propertySheetCustomizer != null) {
            propertySheetCustomizer.accept(propertySheet);
        }
    }

    public FieldTemplate getResult() {
        // Surrounding spaces are dropped, e.g. "  Qty " becomes "Qty". The argument object itself
        // is returned.
        argument.setTitle(name.getText().trim());
        return argument;
    }
}
