/*
 * setFilter() loads a LibraryFilter into editor rows, one per filter item whose field has a
 * filter, and fills the add-field menu with every such field. Each row pairs the field, its
 * IFieldFilter and the editor node that filter built. getResult() reads the rows back through
 * saveRule() into a new filter that keeps the original UUID. Only the root group's direct field
 * items are loaded, and the result always has a single flat group.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Edits one filter (view library_filter_dialog.fxml): its name, AND/OR joining and one editor
 * per filtered field, built by that field's IFieldFilter.
 */
public class FilterDialogController {
    @FXML public TextField filterName;
    @FXML public CheckBox useAsTab;
    @FXML public Pane filterNamePane;
    @FXML public RadioButton groupByAnd, groupByOr;
    @FXML public MenuButton addFieldButton;
    @FXML public VBox itemsContainer;

    private LibraryFilter filter;
    /**
     * Rows in display order; a row's delete button removes it here and from itemsContainer
     * together.
     */
    private final List<Item> items = new ArrayList<>();

    private record Item(FieldTemplate template, IFieldFilter<IFilterRules> fieldFilter, Node node) {}

    @SuppressWarnings("unchecked")
    public void setFilter(LibraryFilter filter, Map<String, FieldTemplate> fields) {
        this.filter = filter;
        filterName.setText(filter.getName());
        useAsTab.setSelected(filter.isUseAsTab());
        (filter.getRootGroup().getGroupType() == LibraryFilter.FilterGroup.GROUP_BY_OR ? groupByOr : groupByAnd).setSelected(true);
        for (Serializable c : filter.getRootGroup().getChilds()) {
            if (c instanceof LibraryFilter.FilterItem item) {
                FieldTemplate t = fields.get(item.getTemplateUUID());
                // Items whose field is missing from the map or has no filter get no row, and so do
                // not appear in getResult().
                if (t != null && t.getController().getFilter() != null) {
                    addItem(t, item.getRules());
                }
            }
        }
        addFieldButton.getItems().clear();
        for (FieldTemplate t : fields.values()) {
            IFieldFilter<IFilterRules> ff = t.getController().getFilter();
            if (ff != null) {
                MenuItem mi = new MenuItem(t.getTitle());
                // Each pick adds a fresh row with default rules; choosing the same field twice
                // gives two rows.
                mi.setOnAction(e -> addItem(t, ff.createDefaultRules()));
                addFieldButton.getItems().add(mi);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addItem(FieldTemplate template, IFilterRules rules) {
        // The caller has already checked that this filter is not null.
        IFieldFilter<IFilterRules> ff = template.getController().getFilter();
        Node node = ff.createFilterOption(rules, template);
        Item item = new Item(template, ff, node);
        Button delete = new Button(CommonStrings.getString("delete"));
        VBox box = new VBox(5, new HBox(10, new Label(template.getTitle()), delete), node);
        box.setPadding(new Insets(5));
        // Removes this row's own record from items and its box from the container.
        delete.setOnAction(e -> {
            items.remove(item);
            itemsContainer.getChildren().remove(box);
        });
        items.add(item);
        itemsContainer.getChildren().add(box);
    }

    public LibraryFilter getResult() {
        LibraryFilter.FilterGroup group = new LibraryFilter.FilterGroup(groupByOr.isSelected()
                ? LibraryFilter.FilterGroup.GROUP_BY_OR : LibraryFilter.FilterGroup.GROUP_BY_AND);
        for (Item i : items) {
            group.getChilds().add(new LibraryFilter.FilterItem(i.template().getUuid(), i.fieldFilter().saveRule(i.node())));
        }
        // Keeps the loaded filter's UUID; the name is taken as typed, untrimmed.
        LibraryFilter result = new LibraryFilter(filter.getUuid(), filterName.getText(), group);
        result.setUseAsTab(useAsTab.isSelected());
        return result;
    }

    public StringProperty nameProperty() {
        return filterName.textProperty();
    }

    /**
     * The pane is hidden and unmanaged so it takes no space; the name field's text still goes into
     * getResult().
     */
    public void hideFilterName() {
        filterNamePane.setVisible(false);
        filterNamePane.setManaged(false);
    }
}
