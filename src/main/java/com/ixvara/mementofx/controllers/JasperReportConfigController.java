/*
 * Binds the report's name, favourites flag and design file path two-way to the form, so edits
 * reach the report template at once, with no separate save step. The field list shows the names
 * the report gives the library's fields, for use in the design file.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.JasperReportTemplate;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * Settings of a report laid out by a JasperReports design file (view jasper_report.fxml): its
 * name, the design file, and the field names the design can use.
 */
public class JasperReportConfigController {
    @FXML public TextField reportName;
    @FXML public CheckBox reportFavorites;
    @FXML public TextField templateFile;
    @FXML public ListView<String> fieldNames;

    /**
     * Kept only to give the file chooser an owner window; when null, the chooser opens without an
     * owner.
     */
    private Scene scene;

    public void init(Scene scene, LocalLibrary library, JasperReportTemplate report) {
        this.scene = scene;
        reportName.textProperty().bindBidirectional(report.titleProperty());
        reportFavorites.selectedProperty().bindBidirectional(report.favoritesProperty());
        templateFile.textProperty().bindBidirectional(report.templateFileProperty());
        // Filled once in init; it does not follow later changes to the library.
        fieldNames.getItems().setAll(report.getReportFieldStream(library).map(ReportTemplateBase::fieldName).toList());
    }

    public void onBrowse(ActionEvent actionEvent) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JasperReports", "*.jrxml", "*.jasper"));
        File file = chooser.showOpenDialog(scene != null ? scene.getWindow() : null);
        if (file != null) {
            // Setting the text updates the report through the two-way binding. A cancelled chooser
            // gives null and leaves the path unchanged.
            templateFile.setText(file.getAbsolutePath());
        }
    }
}
