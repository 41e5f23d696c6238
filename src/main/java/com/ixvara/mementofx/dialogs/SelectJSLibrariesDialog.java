/*
 * Edits a list of script libraries in a list view: names are typed or picked in an editable combo
 * box and added, and the selected item can be removed. On OK the result is a new list of the
 * items, so the list passed in is never changed; Cancel gives null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Edits the JavaScript libraries a script loads first: addresses (http or https) or bundled names.
 * The result is the new list on OK.
 */
public class SelectJSLibrariesDialog extends Dialog<List<String>> {

    public SelectJSLibrariesDialog(List<String> libraries) {
        setTitle(CommonStrings.getString("js_libraries"));
        setResizable(true);
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        ListView<String> list = new ListView<>();
        list.getItems().setAll(libraries);
        list.setPrefSize(450, 250);
        ComboBox<String> url = new ComboBox<>();
        url.setEditable(true);
        // Suggested bundled names; any text typed into the editor can be added as well.
        url.getItems().setAll("moment.min.js", "calculation.js");
        url.setMaxWidth(Double.MAX_VALUE);
        url.setPromptText("https://");
        HBox.setHgrow(url, Priority.ALWAYS);
        Button add = new Button(CommonStrings.getString("add"));
        // Tied to the editor's text rather than the combo value, so a typed name enables Add
        // before it is committed.
        add.disableProperty().bind(url.getEditor().textProperty().isEmpty());
        add.setOnAction(e -> {
            // The text is trimmed and duplicates aren't checked; clearing both the value and the
            // editor afterwards disables Add again.
            list.getItems().add(url.getEditor().getText().trim());
            url.setValue(null);
            url.getEditor().clear();
        });
        Button remove = new Button(CommonStrings.getString("delete"));
        remove.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        // Removes the first item equal to the selected string.
        remove.setOnAction(e -> list.getItems().remove(list.getSelectionModel().getSelectedItem()));
        getDialogPane().setContent(new VBox(8, list, new HBox(6, url, add, remove)));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(b -> b == ButtonType.OK ? new ArrayList<>(list.getItems()) : null);
    }
}
