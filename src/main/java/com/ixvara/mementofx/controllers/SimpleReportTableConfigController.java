/*
 * Builds the table-specific part of a report configuration screen on top of the base
 * initialisation. It wires a field selector for grouping and fills two property sheets tied to the
 * template's column-title and cell style properties. It also builds two add-menus whose items
 * create per-field editors: column-property editors and aggregation editors, each loaded from FXML
 * into its own VBox. Each editor's remove callback drops both its node and its entry in the
 * template, so the screen and the template stay in step. Saved entries in the template are
 * restored at init through the same add methods.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.ColorFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.FontPropertyItem;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.reports.styles.BarcodeColumnProperties;
import com.ixvara.mementofx.reports.styles.ColorColumnProperties;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;
import com.ixvara.mementofx.reports.styles.DateColumnProperties;
import com.ixvara.mementofx.reports.styles.ImageColumnProperties;
import com.ixvara.mementofx.reports.styles.TextColumnProperties;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;

import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.SubtotalPosition;

import org.controlsfx.control.PropertySheet;

public class SimpleReportTableConfigController extends SimpleReportConfigControllerBase {
    public FieldSelectorController fieldGroupsController;
    public PropertySheet columnProperties;
    public PropertySheet cellProperties;
    public MenuButton addColumnProperty;
    public VBox columnsPropertiesContainer;
    public MenuButton addAggregation;
    public VBox columnsAggregationsContainer;

    public void init(LocalLibrary currentLibrary, TableReportTemplate reportListItem) {
        // The base initialisation runs first, before the field selection lists below are read.
        super.init(currentLibrary, reportListItem);

        // The predicate admits only fields whose controller reports grouping support; the two
        // strings are resource keys passed through unchanged.
        fieldGroupsController.init(currentLibrary, reportListItem.getGroupsFields(),
                "sort.available_fields", "report.fields.groups", f -> f.getController().isGrouped());

        // Each sheet gets its own factory instance.
        columnProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        cellProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        // The font item writes back through the setter reference, while the other rows are bean
        // properties of the template looked up by property name.
        columnProperties.getItems().add(new FontPropertyItem("font", reportListItem.getColumnTitleFont(), reportListItem::setColumnTitleFont));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "columnTitleColor",
                CommonStrings.getString("report.property.color")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "columnTitleBackground",
                CommonStrings.getString("report.property.background")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "borderStyle",
                CommonStrings.getString("report.property.borderStyle")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "horizontalColumnTitleAlignment",
                CommonStrings.getString("report.property.horizontalAlignment")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "verticalColumnTitleAlignment",
                CommonStrings.getString("report.property.verticalAlignment")));

        cellProperties.getItems().add(new FontPropertyItem("font", reportListItem.getCellFont(), reportListItem::setCellFont));
        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "cellColor",
                CommonStrings.getString("report.property.color")));
        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "highlightEvenRows",
                CommonStrings.getString("report.property.highlightEvenRows")));
        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "evenRowColor",
                CommonStrings.getString("report.property.evenRowColor")));

        // This is the live list of fields chosen as report columns, and the visibility bindings
        // below recompute whenever it changes.
        ObservableList<FieldTemplate> selectedFields = fieldSelectionController.fieldSelection.getTargetItems();
        fieldSelectionController.getFields().forEach(f -> {
            MenuItem menuItem = new MenuItem(f.getTitle());
            // An item is visible only while its field is among the selected columns and has no
            // entry yet in the column-properties map, so a field that already has an editor cannot
            // be added again from this menu.
            menuItem.visibleProperty().bind(Bindings.and(
                    Bindings.createBooleanBinding(() -> selectedFields.contains(f), selectedFields),
                    Bindings.createBooleanBinding(() -> !reportListItem.getColumnPropertiesMap().containsKey(f.getNumber()),
                            reportListItem.getColumnPropertiesMap())));
            menuItem.setOnAction(e -> onAddColumnProperties(f, reportListItem));
            addColumnProperty.getItems().addAll(menuItem);
        });

        // Rebuilds an editor for each saved entry; entries whose field number no longer resolves
        // to a field are skipped but stay in the map.
        reportListItem.getColumnPropertiesMap().forEach((n, properties) -> {
            FieldTemplate t = getFieldByNumber(n);
            if (t != null)
                onAddColumnProperties(t, reportListItem);
        });

        // Only fields whose controller has a filter are offered for aggregation, and visibility
        // depends on selection alone, so one field can be given several aggregations.
        fieldSelectionController.getFields().stream().filter(f -> f.getController().getFilter() != null)
                .forEach(f -> {
                    MenuItem menuItem = new MenuItem(f.getTitle());
                    menuItem.visibleProperty().bind(Bindings.createBooleanBinding(() -> selectedFields.contains(f), selectedFields));
                    menuItem.setOnAction(e -> {
                        //добавляем в список функий
                        TableReportTemplate.AggregationItem aggregationItem = new TableReportTemplate.AggregationItem(f.getNumber(), f.getTitle(), Calculation.SUM, SubtotalPosition.SUMMARY);
                        // The item goes into the template before its editor is created, so the
                        // editor's remove callback finds and removes that same object.
                        reportListItem.getAggregationItems().add(aggregationItem);
                        //и отображаем
                        onAddAggregation(f, aggregationItem, reportListItem);
                    });
                    addAggregation.getItems().addAll(menuItem);
                });
        // Restores saved aggregations in list order; items whose field number no longer resolves
        // are skipped.
        reportListItem.getAggregationItems().forEach(a -> {
            FieldTemplate t = getFieldByNumber(a.getFieldNumber());
            if (t != null)
                onAddAggregation(t, a, reportListItem);
        });
    }

    /**
     * Loads one aggregation row from FXML; the callback given to its controller detaches this row
     * and removes this exact item from the template's list.
     */
    private void onAddAggregation(FieldTemplate f, TableReportTemplate.AggregationItem aggregationItem, TableReportTemplate reportListItem) {
        FXMLLoaderHelper<ReportColumnAggregationController> loaderHelper = new FXMLLoaderHelper<>("/views/report_column_aggregation.fxml");
        Parent node = loaderHelper.getLayout();
        loaderHelper.getController().init(f, aggregationItem, v -> {
            columnsAggregationsContainer.getChildren().remove(node);
            reportListItem.getAggregationItems().remove(aggregationItem);
        });
        columnsAggregationsContainer.getChildren().add(node);
    }

    private void onAddColumnProperties(FieldTemplate f, TableReportTemplate reportListItem) {
        FXMLLoaderHelper<ReportColumnPropertyController> loaderHelper = new FXMLLoaderHelper<>("/views/report_column_properties.fxml");
        Parent node = loaderHelper.getLayout();
        // The column-properties object is requested with the class chosen from the field's
        // controller type. Removal deletes the map entry by field number, which makes the field's
        // menu item visible again through the binding above.
        loaderHelper.getController().init(f, reportListItem.getColumnProperty(getColumnPropertiesClass(f.getController()), f, true), v -> {
            columnsPropertiesContainer.getChildren().remove(node);
            reportListItem.getColumnPropertiesMap().remove(f.getNumber());
        });
        columnsPropertiesContainer.getChildren().add(node);
    }

    /**
     * Checks run in order and the first match wins; any other controller type, and null, falls
     * through to TextColumnProperties.
     */
    private Class<? extends ColumnPropertiesBase> getColumnPropertiesClass(FieldControllerBase controller) {
        if (controller instanceof ImageFieldController) {
            return ImageColumnProperties.class;
        } else if (controller instanceof ColorFieldController) {
            return ColorColumnProperties.class;
        } else if (controller instanceof BarcodeFieldController) {
            return BarcodeColumnProperties.class;
        } else if (controller instanceof DateFieldController || controller instanceof DateTimeFieldController) {
            return DateColumnProperties.class;
        } else return TextColumnProperties.class;
    }
}
