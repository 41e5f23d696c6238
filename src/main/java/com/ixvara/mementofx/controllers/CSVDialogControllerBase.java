/*
 * Holds what CSV import and export share: the chosen file shown in fileField, the delimiter combo
 * and a pane for per-column options. A subclass supplies filterField to pick the offered fields
 * and sets openFile to choose an open or a save dialog. setLibrary must run before getFields or
 * getLam are used, since both rely on what it stores.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.csv.CSVFormat;

/**
 * The common part of the CSV import and export dialogs: the file, the delimiter and the pane of
 * the selected column's format options.
 */
public abstract class CSVDialogControllerBase implements Initializable {
    /**
     * Shown in the delimiter list in place of the tab character.
     */
    public static final String TAB = "TAB";

    @FXML public ComboBox<String> delimiter;
    @FXML public TextField fileField;
    @FXML public Pane fieldFormatterOptions;

    protected File file;
    /** Browse picks a file to read (import) or to write (export). */
    protected boolean openFile;
    protected LocalLibrary library;
    private LibraryAccessManager lam;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        delimiter.getItems().setAll(",", ";", TAB, "|");
        delimiter.getSelectionModel().select(0);
    }

    public void setLibrary(LocalLibrary library) {
        this.library = library;
        this.lam = new LibraryAccessManager(library);
    }

    public LibraryAccessManager getLam() {
        return lam;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
        // A null file clears the text field.
        fileField.setText(file != null ? file.getPath() : "");
    }

    public CSVFormat getCurrentCSVFormat() {
        String d = delimiter.getValue();
        // E.g. "TAB" gives '\t', ";" gives ';', and null or empty falls back to ','; only the
        // first character of a longer value is used.
        char c = d == null || d.isEmpty() ? ',' : TAB.equals(d) ? '\t' : d.charAt(0);
        return CSVFormat.DEFAULT.withDelimiter(c);
    }

    /** The library's fields this dialog offers, in field order. */
    protected List<FieldTemplate> getFields() {
        // sorted() uses FieldTemplate's natural ordering.
        return ModelUtils.getFields(library.getUuid()).stream().filter(filterField()).sorted().toList();
    }

    protected abstract Predicate<FieldTemplate> filterField();

    public void onBrowse(ActionEvent actionEvent) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv", "*.txt"));
        Window owner = fileField.getScene().getWindow();
        File f = openFile ? chooser.showOpenDialog(owner) : chooser.showSaveDialog(owner);
        // A cancelled dialog returns null and keeps the previous file.
        if (f != null) {
            setFile(f);
        }
    }
}
