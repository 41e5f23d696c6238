/*
 * Defines the CSV options for file fields, whether files are copied and into which folder, with
 * copying off and no folder by default. The editor has a checkbox, a folder button that is enabled
 * only while the checkbox is ticked, and a label whose text doubles as the state of the chosen
 * folder.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.resources.CommonStrings;

import java.io.File;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * File fields: either their stored addresses, or the files copied to a folder and their new paths.
 */
public class FileFieldFormatter implements IFieldFormatter<FileFieldFormatter.FileFieldFormatterOptions> {

    public static class FileFieldFormatterOptions implements IFieldFormatterOptions {
        public final boolean exportFiles;
        public final String exportDir;

        public FileFieldFormatterOptions(boolean exportFiles, String exportDir) {
            this.exportFiles = exportFiles;
            this.exportDir = exportDir;
        }
    }

    @Override
    public FileFieldFormatterOptions getDefaultFormatterOptions() {
        return new FileFieldFormatterOptions(false, null);
    }

    @Override
    public Node createOptionsNode(SimpleObjectProperty<IFieldFormatterOptions> options) {
        FileFieldFormatterOptions current = (FileFieldFormatterOptions) options.get();
        CheckBox export = new CheckBox(CommonStrings.getString("csv.export_files"));
        // Empty label text means no folder has been chosen; the listener below relies on this.
        Label dir = new Label(current.exportDir != null ? current.exportDir : "");
        Button choose = new Button("...");
        export.setSelected(current.exportFiles);
        choose.disableProperty().bind(export.selectedProperty().not());
        choose.setOnAction(e -> {
            File folder = new DirectoryChooser().showDialog(choose.getScene().getWindow());
            if (folder != null) {
                dir.setText(folder.getPath());
                // Choosing a folder always turns copying on; the button can only be pressed while
                // the checkbox is ticked.
                options.set(new FileFieldFormatterOptions(true, folder.getPath()));
            }
        });
        // Copying is switched on only once a folder is known.
        export.selectedProperty().addListener((o, old, n) -> options.set(
                new FileFieldFormatterOptions(n && !dir.getText().isEmpty(), dir.getText().isEmpty() ? null : dir.getText())));
        return new VBox(5, export, new HBox(5, choose, dir));
    }
}
