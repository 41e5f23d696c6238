/*
 * Loads a dashboard's widgets in a background service and lays them out when it succeeds. init
 * must run once: it creates the service, ties the progress indicator to it and starts the first
 * load; reload restarts the service after any edit or deletion, and showWidgets rebuilds the grid
 * from the loaded items.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.dialogs.EditDashboardDialog;
import com.ixvara.mementofx.ui.WidgetView;
import com.ixvara.mementofx.widgets.LoadDashboardWidgetsService;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;

/**
 * Shows a dashboard's widgets in a grid of its column count, each widget spanning its size in
 * columns (view dashboard.fxml).
 */
public class DashboardController {
    @FXML public Label title;
    @FXML public GridPane widgetsGrid;
    @FXML public ProgressIndicator progress;

    private Dashboard dashboard;
    private LoadDashboardWidgetsService loadService;

    public void init(Dashboard dashboard) {
        this.dashboard = dashboard;
        loadService = new LoadDashboardWidgetsService(dashboard);
        progress.visibleProperty().bind(loadService.runningProperty());
        loadService.setOnSucceeded(e -> showWidgets());
        reload();
    }

    private void reload() {
        title.setText(dashboard.getTitle());
        loadService.restart();
    }

    private void showWidgets() {
        widgetsGrid.getChildren().clear();
        // A column count below one is treated as one, so the layout loop always has a column.
        int columns = Math.max(1, dashboard.getColumns());
        int col = 0, row = 0;
        for (LoadDashboardWidgetsService.DashboardWidgetItem item : loadService.getValue()) {
            // The span is clamped to 1..columns; e.g. with 3 columns, sizes 2, 2, 5 give span 2 at
            // row 0, span 2 wrapping to row 1, then span 3 wrapping to row 2.
            int span = Math.min(columns, Math.max(1, item.getDashboardItem().getSize()));
            if (col + span > columns) {
                col = 0;
                row++;
            }
            WidgetView view = new WidgetView(item);
            // Deleting a widget removes its item from the dashboard, saves the dashboard and
            // reloads all widgets.
            view.setOnDeleteListener(w -> {
                dashboard.getItems().remove(item.getDashboardItem());
                dashboard.persist();
                reload();
            });
            widgetsGrid.add(view, col, row, span, 1);
            col += span;
        }
    }

    public void onEditDashboard(ActionEvent actionEvent) {
        // Only a confirmed dialog result is saved and reloaded; cancelling changes nothing.
        new EditDashboardDialog(dashboard).showAndWait().ifPresent(d -> {
            d.persist();
            reload();
        });
    }
}
