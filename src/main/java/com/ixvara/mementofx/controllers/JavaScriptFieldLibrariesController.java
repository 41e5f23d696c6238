/*
 * Shows the field's JavaScript libraries, read from the field controller's calc options, and lets
 * the user change them in a selection dialog. init() must run first so that onEdit() has a saver
 * to call.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;

/**
 * The JavaScript libraries of a JavaScript field (view javascript_field_libraries.fxml); a change
 * is handed to the saver at once.
 */
public class JavaScriptFieldLibrariesController {
    @FXML public ListView<String> librariesList;

    private Consumer<List<String>> saver;

    public void init(FieldTemplate template, Consumer<List<String>> saver) {
        this.saver = saver;
        // The cast requires the field's controller to be a ScriptFieldControllerBase.
        librariesList.getItems().setAll(((ScriptFieldControllerBase) template.getController()).getCalcOptions(template).getLibs());
    }

    public void onEdit(ActionEvent actionEvent) {
        new SelectJSLibrariesDialog(librariesList.getItems()).showAndWait().ifPresent(libs -> {
            librariesList.getItems().setAll(libs);
            // The saver gets a new list, separate from the list view's items.
            saver.accept(new ArrayList<>(libs));
        });
    }
}
