package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Edits the JavaScript libraries a script loads first: addresses (http or https) or local files.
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
        TextField url = new TextField();
        url.setPromptText("https://");
        HBox.setHgrow(url, Priority.ALWAYS);
        Button add = new Button(CommonStrings.getString("add"));
        add.disableProperty().bind(url.textProperty().isEmpty());
        add.setOnAction(e -> {
            list.getItems().add(url.getText().trim());
            url.clear();
        });
        Button file = new Button(CommonStrings.getString("js_libraries.file"));
        file.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JavaScript", "*.js"));
            File f = chooser.showOpenDialog(getDialogPane().getScene().getWindow());
            if (f != null) list.getItems().add(f.getAbsolutePath());
        });
        Button remove = new Button(CommonStrings.getString("delete"));
        remove.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        remove.setOnAction(e -> list.getItems().remove(list.getSelectionModel().getSelectedItem()));
        getDialogPane().setContent(new VBox(8, list, new HBox(6, url, add, file, remove)));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(b -> b == ButtonType.OK ? new ArrayList<>(list.getItems()) : null);
    }
}
