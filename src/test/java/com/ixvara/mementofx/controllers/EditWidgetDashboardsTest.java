/*
 * Checks that the widget edit dialog puts a widget on a dashboard when that dashboard's check box
 * is ticked, and takes it off when the box is cleared. The test builds an unsaved widget and one
 * persisted dashboard. It then loads the dialog twice on the JavaFX thread, sets the box and saves
 * each time, and waits on a future before it checks the dashboard object it holds.
 */
package com.ixvara.mementofx.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.widgets.WidgetType;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import org.junit.jupiter.api.Test;

class EditWidgetDashboardsTest {

    @Test
    void widgetDialogPutsTheWidgetOnAndOffADashboard() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Books");
        Widget widget = new Widget();
        widget.setLibraryUUID(library.getUuid());
        widget.setType(WidgetType.SHORTCUTS);
        widget.setTitle("Links");
        Dashboard dashboard = new Dashboard().set("Home", 2);
        dashboard.setUuid(UUID.randomUUID().toString());
        dashboard.persist();
        // The true pass runs first, so the false pass tests that a cleared box takes back off the
        // widget the first pass added.
        for (boolean check : new boolean[]{true, false}) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    EditWidgetDialogController c = new FXMLLoaderHelper<EditWidgetDialogController>("/views/edit_widget_dialog.fxml").getController();
                    c.init(widget);
                    ((CheckBox) c.dashboards.getChildren().get(0)).setSelected(check);
                    c.save();
                    done.complete(null);
                } catch (Throwable th) {
                    // Any throwable on the FX thread, assertion errors included, goes into the
                    // future, so done.get() rethrows it in the test thread instead of losing it.
                    done.completeExceptionally(th);
                }
            });
            done.get();
            if (check) {
                assertTrue(dashboard.isContains(widget));
                // The dashboard item must carry the library UUID the widget was given before the
                // dialog opened.
                assertEquals(library.getUuid(), dashboard.getItems().get(0).getLibUUID());
            } else {
                assertFalse(dashboard.isContains(widget));
            }
        }
    }
}
