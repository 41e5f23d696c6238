/*
 * Lets the user build a list of function-over-field aggregation items. init fills the field box
 * with fields supporting at least one function; choosing a field narrows the function box to what
 * it supports, and Add combines the chosen field, function code and optional postfix into a new
 * item. When saving to templates is on, any change to the list regroups the items by template and
 * stores each group.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits a list of aggregations, each a function over a field (view edit_field_aggregations.fxml).
 * For a library the list is written back into the fields' templates on every change.
 */
public class EditFieldAggregationsController {
    @FXML public ListView<AggrBuilder.FieldAggrItem> aggrList;
    @FXML public ChoiceBox<FieldTemplate> fieldChoice;
    @FXML public ChoiceBox<IAggrFunction<?>> functionChoice;
    @FXML public TextField postfix;
    @FXML public Button addButton, deleteButton;

    private List<FieldTemplate> fields;

    /** The aggregations of a library's fields, saved into the templates as they change. */
    public void init(List<FieldTemplate> templates) {
        // The items are read from the templates through AggrBuilder, and every change is written
        // back to them.
        init(templates, new AggrBuilder(templates).getAggrItems(), true);
    }

    /**
     * With saveToTemplates false nothing is written back; the edited items stay in aggrList.
     */
    public void init(List<FieldTemplate> fields, List<AggrBuilder.FieldAggrItem> items, boolean saveToTemplates) {
        this.fields = fields;
        aggrList.getItems().setAll(items);
        // Fields with no supported function are left out, and the rest are sorted in
        // FieldTemplate's natural order.
        fieldChoice.getItems().setAll(fields.stream().filter(f -> AggrBuilder.listFunctions().stream()
                .anyMatch(fn -> f.getController().isSupportAggregation(fn))).sorted().collect(Collectors.toList()));
        fieldChoice.setConverter(TextUtils.creteStringConverter(f -> f != null ? f.getTitle() : ""));
        functionChoice.setConverter(TextUtils.creteStringConverter(f -> f != null ? f.getTitle() : ""));
        // A null field gives an empty function list.
        fieldChoice.valueProperty().addListener((o, ov, nv) -> functionChoice.getItems().setAll(nv == null ? List.of()
                : AggrBuilder.listFunctions().stream().filter(fn -> nv.getController().isSupportAggregation(fn)).toList()));
        // Add is enabled once a function is chosen.
        addButton.disableProperty().bind(functionChoice.valueProperty().isNull());
        deleteButton.disableProperty().bind(aggrList.getSelectionModel().selectedItemProperty().isNull());
        if (saveToTemplates) {
            // The listener fires on every change to the list, so each add or delete saves at once.
            aggrList.getItems().addListener((ListChangeListener<AggrBuilder.FieldAggrItem>) c -> save());
        }
    }

    public void onAdd(ActionEvent actionEvent) {
        aggrList.getItems().add(new AggrBuilder.FieldAggrItem(new AggrBuilder.AggrItem(functionChoice.getValue().getCode(),
                StringUtils.trimToNull(postfix.getText())), fieldChoice.getValue()));
        postfix.clear();
    }

    public void onDelete(ActionEvent actionEvent) {
        aggrList.getItems().remove(aggrList.getSelectionModel().getSelectedItem());
    }

    private void save() {
        // Each template is rewritten with only its own items, matched by identity, so a template
        // whose items were all deleted gets an empty list.
        for (FieldTemplate t : fields) {
            AggrBuilder.saveAggrItems(t, aggrList.getItems().stream().filter(i -> i.getTemplate() == t)
                    .map(AggrBuilder.FieldAggrItem::getAggrItem).collect(Collectors.toList()));
        }
    }
}
