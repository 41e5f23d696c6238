/*
 * Fills the toolbar's create menu with one item per widget type and, when an item is picked, opens
 * an edit dialog for a new widget of that type in the current library. setLibrary must be called
 * before any item is used, since creation reads the library and the callback.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.dialogs.EditWidgetDialog;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.WidgetType;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ToolBar;

public class LibraryWidgetsToolbarController extends ToolBar implements Initializable {
    public MenuButton createWidgetMenuButton;
    private LocalLibrary library;
    private Runnable onCreateCallback;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        WidgetType.list().stream().map(t -> UIUtils.createMenuItem(t.getTitleCode(), t.getIconCode(),
                        null, h -> onCreateWidget(t)))
                .forEach(m -> createWidgetMenuButton.getItems().add(m));
    }

    public void setLibrary(LocalLibrary library, Runnable onCreateCallback) {
        this.library = library; this.onCreateCallback = onCreateCallback;
    }

    private void onCreateWidget(WidgetType t){
        Widget widget = new Widget();
        widget.setType(t);
        widget.setLibraryUUID(library.getUuid());
        // Places the new widget after the others, e.g. orders 1 and 4 give 5; with no widgets the
        // order is 1.
        widget.setOrder(Database.DB.widgets(library.getUuid()).values().stream()
                .map(Widget::getOrder).max(Integer::compare).orElse(0) + 1);
        // The callback runs only when the dialog returns a result.
        new EditWidgetDialog(widget).showAndWait().ifPresent(b -> onCreateCallback.run());
    }
}
