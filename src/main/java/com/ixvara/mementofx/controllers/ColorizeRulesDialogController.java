/*
 * Lets the user edit a list of colorize rules for one field template. Each rule gets a filter
 * editor node built by the field's filter, and all these nodes are stacked hidden in
 * ruleContainer; only the selected rule's node is made visible. setRules must run first: it stores
 * the template, installs the selection listener, builds a node per rule and binds the buttons and
 * color picker. The two rule-keyed maps are shared by the button handlers, the list cells and
 * getResult. getResult writes each editor's saved state back into its rule.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.fields.FieldValueColorize;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ColorizeRulesDialogController {
    public Button deleteRuleButton;
    public StackPane ruleContainer;
    public ListView<FieldValueColorize.FieldValueColorizeRule> rulesList;
    public Button downRuleButton;
    public Button upRuleButton;
    public Button copyRuleButton;
    public ColorPicker colorPicker;
    private FieldTemplate template;

    /**
     * Editor node for each rule, read on selection change, on copy and in getResult; delete
     * removes the rule's entry.
     */
    private Map<FieldValueColorize.FieldValueColorizeRule, Node> nodeMap = new HashMap<>();
    /**
     * Observable title per rule; list cells bind to it, so a label changes as its editor is edited
     * without rebuilding the cell.
     */
    private Map<FieldValueColorize.FieldValueColorizeRule, SimpleStringProperty> titles = new HashMap<>();

    public void onAddRuleButton(ActionEvent actionEvent) {
        // A new rule starts from the filter's default rules, with a color derived from a fresh
        // random UUID string.
        var rule = new FieldValueColorize.FieldValueColorizeRule(template.getController().getFilter().createDefaultRules(),
                FieldValueColorize.randomColor(UUID.randomUUID().toString()));
        // The layout is built before the rule is added and selected, so the selection listener
        // finds its node and shows it.
        createRuleLayout(rule);
        rulesList.getItems().add(rule);
        rulesList.getSelectionModel().select(rule);
    }

    public void onDeleteRuleButton(ActionEvent actionEvent) {
        var rule = rulesList.getSelectionModel().getSelectedItem();
        rulesList.getItems().remove(rule);
        // Dropping the map entries means getResult no longer saves this rule's editor and edits to
        // it stop updating any title.
        nodeMap.remove(rule);
        titles.remove(rule);
    }

    public void onCopyRuleButton(ActionEvent actionEvent) {
        // The copy is built from the selected rule's editor node as it currently stands, not from
        // the rule's stored rules, so edits not yet saved are carried into the copy; the color is
        // reused as is.
        FieldValueColorize.FieldValueColorizeRule copyRule = new FieldValueColorize.FieldValueColorizeRule(
                template.getController().getFilter().saveRule(nodeMap.get(rulesList.getSelectionModel().getSelectedItem())),
                rulesList.getSelectionModel().getSelectedItem().getColor());
        createRuleLayout(copyRule);
        rulesList.getItems().add(copyRule);
        rulesList.getSelectionModel().select(copyRule);
    }

    public void setRules(List<FieldValueColorize.FieldValueColorizeRule> rules, FieldTemplate template) {
        this.template = template;
        rulesList.getItems().setAll(rules);
        // Every cell shares the titles map, so labels come from the same properties that the
        // editors update.
        rulesList.setCellFactory(lv -> new ColorizeRuleListItemCell(template, titles));
        // Switching selection hides the previous rule's editor and shows the new one, then loads
        // the rule's color into the picker, or TRANSPARENT when the rule has none.
        rulesList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null && nodeMap.containsKey(oldValue)) {
                nodeMap.get(oldValue).setVisible(false);
            }
            if (newValue != null && nodeMap.containsKey(newValue)) {
                nodeMap.get(newValue).setVisible(true);
                colorPicker.setValue(newValue.getColor() != null ?
                        ColorUtils.colorFromInt(newValue.getColor()) : Color.TRANSPARENT);
            }
        });

        // Nodes are created after the listener is installed and all start hidden, so no editor
        // shows until a rule is selected.
        rules.forEach(this::createRuleLayout);

        BindingUtils.bindingMoveButtonsToList(upRuleButton, downRuleButton, rulesList);
        deleteRuleButton.disableProperty().bind(rulesList.getSelectionModel().selectedItemProperty().isNull());
        copyRuleButton.disableProperty().bind(rulesList.getSelectionModel().selectedItemProperty().isNull());

        colorPicker.visibleProperty().bind(rulesList.getSelectionModel().selectedItemProperty().isNotNull());
        // A picker change is written to the selected rule as an int, and the list is refreshed so
        // the cell redraws its color swatch.
        colorPicker.valueProperty().addListener((observableValue, oldColor, color) -> {
            FieldValueColorize.FieldValueColorizeRule rule =  rulesList.getSelectionModel().getSelectedItem();
            rule.setColor(ColorUtils.colorToInt(color));
            UIUtils.forceListRefreshOn(rulesList);
        });
    }

    private void createRuleLayout(FieldValueColorize.FieldValueColorizeRule rule) {
        IFieldFilter filter = template.getController().getFilter();
        LibraryFilter.FilterItem filterItem = rule.createFilterItem(template);
        Node filterNode = filter.createFilterOption(filterItem.getRules(), template);

        // keep the list title in sync with edits made in the filter editor
        UIUtils.addListenersToNodes((Pane)filterNode, node -> {
            // The title is looked up at edit time, so after a delete the listener finds nothing
            // and does nothing.
            SimpleStringProperty title = titles.get(rule);
            if (title != null) {
                title.set(filter.saveRule(filterNode).description(template));
            }
        });

        filterNode.setVisible(false);
        ruleContainer.getChildren().add(filterNode);

        nodeMap.put(rule, filterNode);
        // The initial title describes the rule's stored filter rules; later edits replace it
        // through the listener above.
        titles.put(rule, new SimpleStringProperty(
                filterItem.getRules().description(template)));
    }

    /**
     * List cell showing a rule's live title and, when the rule has a color, a 16 by 16 swatch of
     * that color.
     */
    private static class ColorizeRuleListItemCell extends ListCell<FieldValueColorize.FieldValueColorizeRule> {
        private FieldTemplate template;
        private Map<FieldValueColorize.FieldValueColorizeRule, SimpleStringProperty> titles;

        public ColorizeRuleListItemCell(FieldTemplate template,
                                        Map<FieldValueColorize.FieldValueColorizeRule, SimpleStringProperty> titles) {
            this.template = template;
            this.titles = titles;
        }

        @Override
        protected void updateItem(FieldValueColorize.FieldValueColorizeRule item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // A fresh label is created on every update and bound to the rule's title property
                // when one exists.
                Label titleLabel = new Label();
                titleLabel.setMaxWidth(300);
                if (titles.containsKey(item)) {
                    titleLabel.textProperty().bind(titles.get(item));
                }
                HBox box = new HBox(5, titleLabel);
                box.setAlignment(Pos.CENTER);
                HBox.setHgrow(titleLabel, Priority.ALWAYS);

                if (item.getColor() != null) {
                    Rectangle r = new Rectangle();
                    r.setFill(ColorUtils.colorFromInt(item.getColor()));
                    r.setWidth(16);
                    r.setHeight(16);

                    box.getChildren().add(r);
                }
                box.setPrefWidth(195);
                setGraphic(box);
            }
        }
    }

    /**
     * Rules that have no editor node keep their current rules; every other rule is overwritten
     * with its editor's saved state. The list's own items are returned.
     */
    public List<FieldValueColorize.FieldValueColorizeRule> getResult() {
        rulesList.getItems().stream().filter(e -> nodeMap.containsKey(e)).forEach(rule -> {
            rule.setRules(template.getController().getFilter().saveRule((nodeMap.get(rule))));
        });
        return rulesList.getItems();
    }
}
