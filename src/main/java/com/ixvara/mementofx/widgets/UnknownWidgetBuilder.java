/*
 * Stands in for a widget whose type has no builder of its own: createData yields nothing and
 * createView shows a gray localized notice.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.resources.CommonStrings;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

/**
 * A widget of a type this version does not know: it only says so.
 */
public class UnknownWidgetBuilder implements IWidgetBuilder {
    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        // The view ignores its data, so nothing is loaded.
        return null;
    }

    @Override
    public Node createView(Pane parent, Widget widget, Object data) {
        Label label = new Label(CommonStrings.getString("dashboard_widget_unknown"));
        label.setStyle("-fx-text-fill: #777777");
        return label;
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        // Null tells the editor this type has no options to edit.
        return null;
    }
}
