/*
 * Binds one aggregation item of a report column to two choice boxes. The values are read from the
 * item first, then listeners copy each new choice straight back into it. The item therefore
 * mirrors the boxes without a separate save step. The remove button runs the handler supplied by
 * the caller.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.reports.TableReportTemplate;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.SubtotalPosition;

/**
 * One aggregation of a table report column (view report_column_aggregation.fxml): the function
 * and where the subtotal goes. Changes go straight into the item.
 */
public class ReportColumnAggregationController {
    @FXML public Label fieldTitle;
    @FXML public ChoiceBox<Calculation> calculation;
    @FXML public ChoiceBox<SubtotalPosition> position;
    @FXML public Button removeButton;

    public void init(FieldTemplate field, TableReportTemplate.AggregationItem item, Consumer<ActionEvent> onRemove) {
        fieldTitle.setText(field.getTitle());
        // Only these six calculations are offered, while the position box offers every subtotal
        // position.
        calculation.getItems().setAll(Calculation.SUM, Calculation.AVERAGE, Calculation.COUNT, Calculation.DISTINCT_COUNT,
                Calculation.LOWEST, Calculation.HIGHEST);
        position.getItems().setAll(SubtotalPosition.values());
        calculation.setValue(item.getCalculation());
        position.setValue(item.getPosition());
        calculation.valueProperty().addListener((o, ov, nv) -> item.setCalculation(nv));
        position.valueProperty().addListener((o, ov, nv) -> item.setPosition(nv));
        // The remove event is passed unchanged to the caller's handler, which decides what removal
        // means.
        removeButton.setOnAction(onRemove::accept);
    }
}
