/*
 * Builds a small form holding the current title and column count. OK is disabled while the title
 * is empty, and the value returned by the dashboard's set call becomes the result.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Edits a dashboard's title and column count; the result is the changed dashboard on OK.
 */
public class EditDashboardDialog extends Dialog<Dashboard> {

    public EditDashboardDialog(Dashboard dashboard) {
        setTitle(CommonStrings.getString("dashboard"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        TextField title = new TextField(dashboard.getTitle());
        // The spinner limits the column count to 1 through 12 and starts at the dashboard's
        // current value.
        Spinner<Integer> columns = new Spinner<>(1, 12, dashboard.getColumns());
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label(CommonStrings.getString("name")), title);
        grid.addRow(1, new Label(CommonStrings.getString("dashboard.columns")), columns);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(title.textProperty().isEmpty());
        // set is called only on OK, with the trimmed title and the spinner's value. Cancel returns
        // null without calling it.
        setResultConverter(b -> b == ButtonType.OK ? dashboard.set(title.getText().trim(), columns.getValue()) : null);
    }
}
