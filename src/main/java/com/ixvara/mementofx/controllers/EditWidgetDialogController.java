/*
 * Loads a widget into a tabbed dialog with four parts: options from its type's options builder, a
 * filter editor, a property sheet over a WidgetEditModel, and one check box per dashboard. init()
 * must run first. save() then lets the builder save its options, applies the edit model, stores
 * the filter as JSON or null, persists the widget, and adds the widget to or removes it from each
 * dashboard. The edit model is the state shared by the builder's nodes, the view property sheet
 * and save().
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Edits a widget (view edit_widget_dialog.fxml): its type's own options in the main tab, the
 * entries filter, and the view properties of an edit model that save() writes back.
 */
public class EditWidgetDialogController {
    @FXML public TabPane tabPane;
    @FXML public Tab mainTab;
    @FXML public SimplePropertySheet viewProperties;
    @FXML public VBox dashboards;
    /**
     * Injected by FXML from the included filter view; it edits the filter that selects the
     * widget's entries.
     */
    @FXML FilterDialogController filterController;

    private Widget widget;
    private IWidgetOptionsBuilder optionsBuilder;
    /**
     * The view properties change only this model; the widget gets the title, name display and
     * colour from it in save().
     */
    private WidgetEditModel editModel;

    /** The widget's common view properties; a widget type's builder may extend it. */
    public static class WidgetEditModel {
        private String title;
        private boolean displayName;
        /**
         * Null means no custom colour; it maps to and from the stored value -1.
         */
        private Color color;

        public WidgetEditModel(Widget widget) {
            title = widget.getTitle();
            displayName = widget.isDisplayName();
            // A stored colour of -1 becomes null, so the colour property shows no colour rather
            // than a converted -1.
            color = widget.getColor() != -1 ? ColorUtils.colorFromInt(widget.getColor()) : null;
        }

        public void apply(Widget widget) {
            widget.setTitle(title);
            widget.setDisplayName(displayName);
            // The reverse of the constructor: null is written back as -1, and any other colour as
            // its int form.
            widget.setColor(color != null ? ColorUtils.colorToInt(color) : -1);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isDisplayName() {
            return displayName;
        }

        public void setDisplayName(boolean displayName) {
            this.displayName = displayName;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }
    }

    public void init(Widget widget) {
        this.widget = widget;
        optionsBuilder = widget.getType().builder().getOptionsBuilder();
        // A builder may supply its own WidgetEditModel. The same instance goes to its main-options
        // node, its view-property customization and its save, so all three share one state.
        editModel = optionsBuilder != null ? optionsBuilder.createWidgetEditModel(widget) : new WidgetEditModel(widget);
        if (optionsBuilder != null) {
            mainTab.setText(CommonStrings.getString(optionsBuilder.getMainOptionsTabTitle()));
            mainTab.setContent(optionsBuilder.createWidgetMainOptionsNode(widget, editModel));
        } else {
            // Widget types without an options builder have no main tab at all.
            tabPane.getTabs().remove(mainTab);
        }
        // The property names given match the model's accessors: title, displayName and color.
        viewProperties.getItems().add(BeanUtils.createBeanProperty(editModel, "title", CommonStrings.getString("widget.property.title")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(editModel, "displayName", CommonStrings.getString("widget.property.displayName")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(editModel, "color", CommonStrings.getString("widget.property.color")));
        if (optionsBuilder != null) {
            // Runs after the three common properties are added, so the builder sees them and can
            // add its own.
            optionsBuilder.customizeViewProperties(viewProperties, editModel);
        }
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(widget.getLibraryUUID());
        LibraryFilter filter = LibraryFilter.widgetFilter(widget, fields);
        // When widgetFilter gives null, an empty new filter is edited instead.
        filterController.setFilter(filter != null ? filter : LibraryFilter.create(), fields);
        // The name row is hidden; save() keeps only the filter's JSON, not its name.
        filterController.hideFilterName();
        // One check box a dashboard: checked where the widget is shown.
        Database.DB.dashboards().values().forEach(d -> {
            CheckBox checkBox = new CheckBox(d.getTitle());
            checkBox.setSelected(d.isContains(widget));
            checkBox.setUserData(d);
            dashboards.getChildren().add(checkBox);
        });
    }

    /** Writes the edits to the widget and stores it. */
    public void save() {
        if (optionsBuilder != null) {
            // The builder saves first and the common model after. The title, name display and
            // colour from the model are therefore the last values set on the widget.
            optionsBuilder.save(widget, mainTab, editModel);
        }
        editModel.apply(widget);
        LibraryFilter filter = filterController.getResult();
        // When getUsedFieldUUIDs() is empty, null is stored instead of JSON, e.g. a filter with
        // zero rows clears the widget's filter.
        widget.setFilter(filter.getUsedFieldUUIDs().isEmpty() ? null : filter.toScriptFilterJSON());
        widget.persist();
        dashboards.getChildren().forEach(node -> {
            CheckBox checkBox = (CheckBox) node;
            Dashboard dashboard = (Dashboard) checkBox.getUserData();
            // Three cases. Checked and not yet present: a new item is added. Checked and already
            // present: nothing changes, so no duplicate item appears. Unchecked: remove() is
            // called whether or not the widget is there.
            if (checkBox.isSelected() && !dashboard.isContains(widget)) {
                dashboard.getItems().add(Dashboard.DashboardItem.create(widget));
            } else if (!checkBox.isSelected()) {
                dashboard.remove(widget);
            }
            // Every dashboard is persisted, changed or not.
            dashboard.persist();
        });
    }
}
