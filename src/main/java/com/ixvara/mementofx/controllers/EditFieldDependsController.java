/*
 * Edits the dependency rules of one field template. Each rule names a master template, and a tree
 * shows, under each slave state value of the edited field, one checkbox per value of the master
 * field. `init` loads the rules from the template and keeps only those whose master is among the
 * given templates. It then wires listeners so that list changes, group-type changes, checkbox
 * toggles and the "only when edit" toggle all rebuild a `FieldDependOptions` from the list and
 * save it to the template. `initialize` must have run before `init`, because `init` selects an
 * index among the choice items that `initialize` sets.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.dialogs.AddDependItemDialog;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EditFieldDependsController extends VBox implements Initializable {

    public ListView<FieldDependOptions.FieldDependOptionItem> dependsList;
    public Button deleteDependButton;

    /**
     * Keyed by template number. `Collectors.toMap` throws `IllegalStateException` if two templates
     * share a number.
     */
    public Map<Integer, FieldTemplate> templatesMap;
    public VBox dependContent;
    public TreeView<DependValue> dependContentTree;
    public ChoiceBox groupTypeChoice;
    private FieldTemplate template;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        deleteDependButton.disableProperty().bind(Bindings.isNull(dependsList.getSelectionModel().selectedItemProperty()));
        dependContent.visibleProperty().bind(Bindings.isNotNull(dependsList.getSelectionModel().selectedItemProperty()));
        // The AND/OR group choice only matters, and is only shown, once there are at least two
        // rules.
        groupTypeChoice.visibleProperty().bind(Bindings.size(dependsList.getItems()).greaterThan(1));
        // Item order is meaningful: `save` stores the selected index, so index 0 is AND and index
        // 1 is OR.
        groupTypeChoice.setItems(FXCollections.observableArrayList(
                new String[]{ CommonStrings.getString("filter.group_and"), CommonStrings.getString("filter.group_or") }));
    }

    public void init(FieldTemplate template, List<FieldTemplate> templates) {
        this.template = template;
        this.templatesMap = templates.stream().collect(Collectors.toMap(FieldTemplate::getNumber, t -> t));

        FieldDependOptions fieldDependOptions = FieldDependOptions.fromTemplate(template);
        // Rules whose master template is not in the map are dropped here. The save listener is
        // added after `setAll`, so loading writes nothing, but the next save leaves those rules
        // out.
        dependsList.getItems().setAll(fieldDependOptions.getOptions().stream().filter(
                d -> templatesMap.containsKey(d.getMasterTemplateIndex())).collect(Collectors.toList()));
        dependsList.setCellFactory(param -> new DependListItem());
        dependsList.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> buildDependContent(newValue));
        dependContentTree.setCellFactory(param -> new DependContentTreeItemCell());
        dependsList.getItems().addListener((ListChangeListener) observable -> save());

        // Selected before the listener is attached, so restoring the stored group type does not
        // trigger a save.
        groupTypeChoice.getSelectionModel().select(fieldDependOptions.getGroupType());
        groupTypeChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> save());
    }

    /**
     * Always clears the tree first, and leaves it empty when the selection is null, the type code
     * is unknown or the master is missing. For example, slave values A and B with master values x
     * and y give two groups of two checkboxes. Ticking y under A calls `item.set(A, y, true)` and
     * saves.
     */
    private void buildDependContent(FieldDependOptions.FieldDependOptionItem item) {
        dependContentTree.getRoot().getChildren().clear();
        if (item == null) {
            return;
        }
        final IFieldDependType dependType = FieldDependOptions.types.get(item.getTypeCode());
        if (dependType == null) {
            return;
        }

        final FieldTemplate master = templatesMap.get(item.getMasterTemplateIndex());
        if (master == null) {
            return;
        }
        dependType.getSlaveStateValues(template).forEach(slaveValue -> {
            Set<String> checkedMasterCodes = item.getMasterValuesBySlave(slaveValue.getCode());
            TreeItem<DependValue> slaveValueTreeItem = new TreeItem<DependValue>(slaveValue);
            slaveValueTreeItem.setExpanded(true);
            dependContentTree.getRoot().getChildren().add(slaveValueTreeItem);
            ((IDependMasterField) master.getController()).getDependMasterValues(master).forEach(masterValue -> {
                CheckBoxTreeItem<DependValue> masterValueTreeItem = new CheckBoxTreeItem<>(masterValue);
                // Independent items do not propagate their checked state to the parent or
                // siblings, so each slave–master pair is toggled on its own.
                masterValueTreeItem.setIndependent(true);
                // Initial state is set before the listener is added, so building the tree writes
                // nothing back.
                masterValueTreeItem.setSelected(checkedMasterCodes.contains(masterValue.getCode()));
                masterValueTreeItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    item.set(slaveValue.getCode(), masterValue.getCode(), newValue);
                    save();
                });
                slaveValueTreeItem.getChildren().add(masterValueTreeItem);
            });
        });
    }

    public void onAddDepend(ActionEvent actionEvent) {
        // Adding the returned rule fires the list listener, which saves. Selecting it then builds
        // its tree.
        new AddDependItemDialog(template, templatesMap.values()).showAndWait().ifPresent(d -> {
            dependsList.getItems().add(d);
            dependsList.getSelectionModel().select(d);
        });
    }

    public void onDeleteDepend(ActionEvent actionEvent) {
        // The list listener attached in `init` saves the shortened list.
        dependsList.getItems().removeAll(dependsList.getSelectionModel().getSelectedItems());
    }

    /**
     * The whole options object is rebuilt from the current list on every change, so the saved
     * state always matches what the list shows.
     */
    private void save() {
        FieldDependOptions dependOptions = new FieldDependOptions(dependsList.getItems());
        dependOptions.setGroupType(groupTypeChoice.getSelectionModel().getSelectedIndex());
        dependOptions.save(template);
    }

    private class DependListItem extends ListCell<FieldDependOptions.FieldDependOptionItem> {
        @Override
        protected void updateItem(FieldDependOptions.FieldDependOptionItem item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
                setContextMenu(null);
            } else {
                final Label title = new Label(String.format(CommonStrings.getString("depends.title"),
                        templatesMap.get(item.getMasterTemplateIndex()).getTitle()));
                // The "E" marker flags a visibility rule that applies only while editing.
                final Label type = new Label(item.isVisibleDependType() && item.isOnlyWhenEdit() ? "E" : "");

                final Pane spacer = new Pane();
                HBox.setHgrow(spacer, Priority.ALWAYS);
                spacer.setMinSize(10, 1);

                HBox hBox = new HBox(5, title, spacer, type);
                hBox.setAlignment(Pos.CENTER);
                setGraphic(hBox);
                // The "only when edit" menu is offered for visibility rules only.
                setContextMenu(item.isVisibleDependType() ? createContextMenu(item) : null);
            }
        }

        private ContextMenu createContextMenu(FieldDependOptions.FieldDependOptionItem item) {
            CheckMenuItem dependOnlyWhenEdit = new CheckMenuItem(CommonStrings.getString("dependOnlyWhenEdit"));
            dependOnlyWhenEdit.setSelected(item.isOnlyWhenEdit());
            dependOnlyWhenEdit.selectedProperty().addListener((observable, oldValue, newValue) -> {
                item.setOnlyWhenEdit(newValue);
                // The cell is redrawn right away, so the "E" marker follows the new flag.
                updateItem(item, false);
                save();
            });
            return new ContextMenu(dependOnlyWhenEdit);
        }
    }

    /**
     * Slave rows show plain text. Master rows get a `CheckBox` bound both ways to the
     * `CheckBoxTreeItem`, so clicks reach the selection listener set in `buildDependContent`.
     */
    private static class DependContentTreeItemCell extends TreeCell<DependValue> {
        @Override
        public void updateItem(DependValue item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                final TreeItem<DependValue> treeItem = getTreeItem();
                if (treeItem instanceof CheckBoxTreeItem) {
                    final CheckBoxTreeItem<DependValue> cbTreeItem = (CheckBoxTreeItem<DependValue>) treeItem;
                    setText(item.toString());
                    CheckBox cb = new CheckBox();
                    cb.indeterminateProperty().bindBidirectional(cbTreeItem.indeterminateProperty());
                    cb.selectedProperty().bindBidirectional(cbTreeItem.selectedProperty());
                    setGraphic(cb);
                } else {
                    setText(item.toString());
                    setGraphic(null);
                }
            }
        }
    }
}
