/*
 * The contract between the widget loader and the dashboard: LoadLibraryWidgetsService stores
 * whatever createData returns and later passes it unchanged as the data of createView or update.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Builds one widget type: its data (in a background task) and its view (on the FX thread).
 */
public interface IWidgetBuilder {
    /**
     * The result is opaque to callers: a list, chart data, an exception or null, read back only by
     * the same builder.
     */
    Object createData(Widget widget, LocalLibrary library);

    Node createView(Pane parent, Widget widget, Object data);

    /**
     * Shows new data in an existing view; false when the view must be rebuilt.
     */
    default boolean update(Widget widget, Node node, Object data) {
        return false;
    }

    /**
     * Reports whether update is worth trying; both defaults refuse updating.
     */
    default boolean isSupportUpdate() {
        return false;
    }

    /**
     * Null when the type has no options to edit.
     */
    IWidgetOptionsBuilder getOptionsBuilder();
}
