/*
 * Serves as a report template whose layout comes from a JasperReports design file on disk, with
 * its path kept in a string property and saved under the JSON key "file_path". ReportGenerator's
 * task calls createReportBuilder to load that design, then getReportFieldStream to pick the
 * fields. Those fields go to the data source built through the base template.
 * createReportConfigNode loads an FXML view whose controller receives this template, so the path
 * can be edited from the UI.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.controllers.JasperReportConfigController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.exception.DRException;

import org.json.JSONObject;

public class JasperReportTemplate extends ReportTemplateBase {
    private static final Logger log = Logger.getLogger(JasperReportTemplate.class.getName());

    /**
     * Stays null after the no-argument constructor until parseJson assigns it, so the template
     * must be parsed before toJson or createReportBuilder is called.
     */
    private SimpleStringProperty templateFile;

    /**
     * Leaves every field unset; parseJson is what fills the title, favorites flag and file path
     * for an instance built this way.
     */
    public JasperReportTemplate() {
    }

    public JasperReportTemplate(String title, boolean favorites, String templatePath) {
        super(title, favorites);
        this.templateFile = new SimpleStringProperty(templatePath);
    }


    public SimpleStringProperty templateFileProperty() {
        return templateFile;
    }

    @Override
    public Node createReportConfigNode(LocalLibrary library, Scene scene) {
        // The view's controller is initialised with the scene, the library and this template
        // before the loaded layout is wrapped in an AnchorPane.
        FXMLLoaderHelper<JasperReportConfigController> helper = new FXMLLoaderHelper<>("/views/jasper_report.fxml");
        helper.getController().init(scene, library, this);
        return new AnchorPane(helper.getLayout());
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put("file_path", templateFile.get());
        return json;
    }

    @Override
    protected void parseJson(JSONObject json) throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        super.parseJson(json);
        // org.json's getString throws a JSONException when "file_path" is absent, so stored
        // templates must carry that key.
        templateFile = new SimpleStringProperty(json.getString("file_path"));
    }

    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries) {
        try {
            // The design file supplies the whole layout. A DRException is logged and rethrown
            // unchecked, so it fails the generation task and ends in ReportGenerator's error
            // dialog.
            return DynamicReports.report().setTemplateDesign(new File(templateFile.get()));
        } catch (DRException e) {
            log.log(Level.SEVERE, "Can't create report builder", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Stream<FieldTemplate> getReportFieldStream(LocalLibrary library) {
        // Only fields whose controller can hold a value are kept. The fields are keyed by number,
        // so two fields with the same number make Collectors.toMap throw IllegalStateException.
        Map<Integer, FieldTemplate> fieldsMap = ModelUtils.getFields(library.getUuid()).stream()
                .filter(f -> f.getController().isCanHaveValue())
                .collect(Collectors.toMap(FieldTemplate::getNumber, f -> f));

        // The fields come out in the map's iteration order, which need not match the library's
        // field order.
        return fieldsMap.values().stream();
    }

    @Override
    public String getIconId() {
        return "bi-file-code";
    }


}
