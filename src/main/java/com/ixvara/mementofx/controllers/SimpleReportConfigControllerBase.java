/*
 * Shared settings panel for simple report templates. init sets up the field selector with the
 * template's field list, binds the report name and favorites flag two-way to the template, and
 * adds page type, page orientation and title font, color and alignment editors that write into the
 * template. Subclasses call init first and then add their own sheets.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.FontPropertyItem;
import com.ixvara.mementofx.reports.SimpleReportTemplateBase;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Objects;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.PropertySheet;

public class SimpleReportConfigControllerBase extends AnchorPane {
    public FieldSelectorController fieldSelectionController;
    public TextField reportName;
    public CheckBox reportFavorites;
    public PropertySheet pageProperties;
    public PropertySheet titleProperties;

    public void init(final LocalLibrary library, final SimpleReportTemplateBase reportListItem) {
        // Only fields whose controller can hold a value are offered for selection.
        fieldSelectionController.init(library, reportListItem.getFields(),
                "sort.available_fields", "report.fields.display",
                f -> f.getController().isCanHaveValue());

        titleProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        // Two-way bindings mean typing updates the template's title and favorites at once, without
        // a separate save step.
        reportName.textProperty().bindBidirectional(reportListItem.titleProperty());
        reportFavorites.selectedProperty().bindBidirectional(reportListItem.favoritesProperty());
        pageProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageType", CommonStrings.getString("report.property.pageType")));
        pageProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageOrientation", CommonStrings.getString("report.property.pageOrientation")));

        titleProperties.getItems().add(new FontPropertyItem("font", reportListItem.getTitleFont(), reportListItem::setTitleFont));
        titleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "titleColor", CommonStrings.getString("report.property.color")));
        titleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "titleAlignment", CommonStrings.getString("report.property.horizontalAlignment")));
    }

    /**
     * Returns the first of the selector's fields whose number equals the given one, or null if
     * none does. Objects.equals lets a null number match a field whose number is null.
     */
    public FieldTemplate getFieldByNumber(Integer number) {
        return fieldSelectionController.getFields().stream().filter(f -> Objects.equals(f.getNumber(), number)).findFirst().orElse(null);
    }
}
