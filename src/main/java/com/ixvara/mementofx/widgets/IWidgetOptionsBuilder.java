/*
 * Lets each widget type add its own controls to the widget editor. The editor makes an edit model,
 * asks for the main options node and extra view properties, and then calls save on the same
 * builder instance.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.controllers.EditWidgetDialogController.WidgetEditModel;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.SimplePropertySheet;

import javafx.scene.Node;
import javafx.scene.control.Tab;

/**
 * The type-specific part of the widget editor: the main options tab, extra view properties, and
 * saving them into the widget's options.
 */
public interface IWidgetOptionsBuilder {
    /**
     * The string key of the main options tab title.
     */
    String getMainOptionsTabTitle();

    /**
     * Implementations keep the controls they create in fields so that save can read them later.
     */
    Node createWidgetMainOptionsNode(Widget widget, WidgetEditModel editModel);

    /**
     * Does nothing by default, for types with no extra view properties.
     */
    default void customizeViewProperties(SimplePropertySheet viewProperties, WidgetEditModel widgetEditModel) {
    }

    /**
     * Types can override this to return a model with more state.
     */
    default WidgetEditModel createWidgetEditModel(Widget widget) {
        return new WidgetEditModel(widget);
    }

    /**
     * Writes the edited options into the widget; the main tab holds the node made by
     * createWidgetMainOptionsNode.
     */
    void save(Widget widget, Tab mainTab, WidgetEditModel widgetEditModel);
}
