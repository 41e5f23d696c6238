/*
 * Shows one report column's display properties in a property sheet that uses the field editor
 * factory to build its editors. The remove button runs the handler supplied by the caller.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.controlsfx.control.PropertySheet;

/**
 * The display properties of one table report column (view report_column_properties.fxml).
 */
public class ReportColumnPropertyController {
    @FXML public Label fieldTitle;
    @FXML public PropertySheet properties;
    @FXML public Button removeButton;

    public void init(FieldTemplate field, ColumnPropertiesBase columnProperties, Consumer<ActionEvent> onRemove) {
        fieldTitle.setText(field.getTitle());
        // Search box and mode switcher are hidden, leaving a plain list of the column's property
        // items.
        properties.setSearchBoxVisible(false);
        properties.setModeSwitcherVisible(false);
        properties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        properties.getItems().setAll(columnProperties.createPropertySheetItems());
        removeButton.setOnAction(onRemove::accept);
    }
}
