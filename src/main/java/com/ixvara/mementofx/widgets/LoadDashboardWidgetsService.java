/*
 * Loads the widgets placed on one dashboard as a JavaFX background service. Each dashboard item is
 * resolved to its widget and library through the database, and the widget type's builder produces
 * its display data. The result is wrapped together with the dashboard item it came from. Items
 * whose widget or library can't be found are dropped, so the list can be shorter than the
 * dashboard's item list.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoadDashboardWidgetsService extends Service<List<LoadDashboardWidgetsService.DashboardWidgetItem>> {
    private final Dashboard dashboard;

    public LoadDashboardWidgetsService(Dashboard dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    protected Task<List<DashboardWidgetItem>> createTask() {
        return new Task<List<DashboardWidgetItem>>() {
            @Override
            protected List<DashboardWidgetItem> call() throws Exception {
                // call() runs on the service's worker thread, so builders that block here (the
                // script builder waits on its own executor) stay off the JavaFX thread.
                return dashboard.getItems().stream().map(i -> {
                        Widget w = Database.DB.widgets(i.getLibUUID()).get(i.getWidgetUUID());
                        LocalLibrary lib = Database.DB.libraries().get(i.getLibUUID());
                        // A missing widget or library yields null, which the filter below removes;
                        // the item is marked read-only whenever lib.isOwner() is false.
                        return (w == null || lib == null) ? null :
                                new DashboardWidgetItem(w, w.getType().builder().createData(w, lib), !lib.isOwner(), i);
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            }
        };
    }

    public static class DashboardWidgetItem extends LoadLibraryWidgetsService.WidgetItem {
        private final Dashboard.DashboardItem dashboardItem;

        public DashboardWidgetItem(Widget widget, Object data, boolean readonly, Dashboard.DashboardItem dashboardItem) {
            super(widget, data, readonly);
            this.dashboardItem = dashboardItem;
        }

        public Dashboard.DashboardItem getDashboardItem() {
            return dashboardItem;
        }
    }
}
