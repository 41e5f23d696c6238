/*
 * Edits the move rules of one source library. Each rule names a destination library, a
 * copy-or-move flag and a map from source field UUID to destination field UUID. init loads the
 * saved rules and skips any whose destination library no longer exists. It then wires the rule
 * list, the field-mapping table and the copy/move radio buttons, and it must run before any
 * handler because it sets library and mainController. Selecting a rule rebuilds the table, and
 * table edits and radio toggles write straight into that rule's MoveRule object. getMoveRules
 * hands back the edited rules; nothing in this class stores them.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.MoveRule;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;

import org.apache.commons.lang3.SerializationUtils;

public class MoveEntriesRulesController {

    public Button deleteEntryButton;
    public ListView<MoveRuleModel> rulesList;
    public TableView<MoveRuleItem> ruleTable;
    public TableColumn<MoveRuleItem, String> sourceFieldColumn;
    public TableColumn<MoveRuleItem, FieldTemplate> destFieldColumn;
    public RadioButton copyMode;
    public RadioButton moveMode;

    private MainController mainController;
    /**
     * Fields of the selected rule's destination library, refilled on every rule selection;
     * destLibraryFieldsFiltered is the filtered view the combo box cells offer.
     */
    private ObservableList<FieldTemplate> destLibraryFields = FXCollections.observableArrayList();
    private FilteredList<FieldTemplate> destLibraryFieldsFiltered;
    private LocalLibrary library;

    /**
     * A destination field passes only if a table row is selected, its controller is an
     * IImportedField and it accepts conversion from the row's source field controller; with no row
     * selected nothing passes.
     */
    private Predicate<FieldTemplate> createDestFieldsFilter(){
        return template -> {
            return ruleTable.getSelectionModel().getSelectedItem() != null
                && (template.getController() instanceof IImportedField)
                && template.getController().isSupportConversionFrom(ruleTable.getSelectionModel().getSelectedItem().sourceField.get().getController());
        };
    }


    /**
     * The rule objects themselves, in list order, including every edit made in this dialog; toList
     * returns an unmodifiable list.
     */
    public List<MoveRule> getMoveRules(){
        return rulesList.getItems().stream().map(m -> m.rule).toList();
    }

    public void init(LocalLibrary library, MainController mainController) {
        this.library = library;
        this.mainController = mainController;
        destLibraryFieldsFiltered = new FilteredList<>(destLibraryFields, createDestFieldsFilter());

        // Sorted by FieldTemplate's natural order and captured once; every rule selection reuses
        // this list, so field changes made later are not seen until init runs again.
        Collection<FieldTemplate> sourceFields = ModelUtils.getFields(library.getUuid()).stream().sorted().toList();

        Database.DB.moveRules(library.getUuid()).values().stream()
            .map(r -> {
                var dest = Database.DB.libraries().get(r.getDestLibraryUUID());
                return dest == null ? null : new MoveRuleModel(r, dest);
            })
            .filter(Objects::nonNull)
            .forEach(r -> rulesList.getItems().add(r));

        rulesList.setCellFactory(param -> new MoveRuleListItemCell());
        destFieldColumn.setCellFactory(ComboBoxTableCell.forTableColumn(TextUtils.creteNullSafeStringConverter(FieldTemplate::getFullTitle), destLibraryFieldsFiltered));

        // Hidden whenever the table has no rows: no rule selected, or the source library has no
        // fields. The radio buttons are bound to this visibility below.
        ruleTable.visibleProperty().bind(Bindings.isNotEmpty(ruleTable.getItems()));

        sourceFieldColumn.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().sourceField.get().getTitle()));
        // PropertyValueFactory("destField") resolves to MoveRuleItem.destFieldProperty(), so the
        // column shows the row's live value.
        destFieldColumn.setCellValueFactory(new PropertyValueFactory<>("destField"));
        destFieldColumn.setCellFactory(ComboBoxTableCell.forTableColumn(TextUtils.creteNullSafeStringConverter(FieldTemplate::getFullTitle), destLibraryFieldsFiltered));
        // A commit updates both the row and the selected rule's matchFields, keyed by the source
        // field's UUID.
        destFieldColumn.setOnEditCommit(t -> {
            var ruleItem = t.getTableView().getItems().get(t.getTablePosition().getRow());
            ruleItem.destField.set(t.getNewValue());
            rulesList.getSelectionModel().getSelectedItem().rule.getMatchFields().put(ruleItem.sourceField.get().getUuid(), t.getNewValue().getUuid());
        });
        // A new predicate object is set on each row change; FilteredList re-filters only when its
        // predicate is replaced, and the new one checks against the newly selected row.
        ruleTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> destLibraryFieldsFiltered.setPredicate(createDestFieldsFilter()));

        // Switching rules clears the table, reloads the destination's importable fields and builds
        // one row per source field. The row's destination is the mapped field, or null when the
        // field is unmapped or its mapped UUID is not in the destination map. Example: a mapping
        // to a deleted destination field shows an empty cell.
        rulesList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            ruleTable.getItems().clear();
            if(newValue == null) return;
            Map<String, FieldTemplate> destFieldsMap = ModelUtils.getFieldsMap(newValue.dest.getUuid());
            destLibraryFields.setAll(destFieldsMap.values().stream().filter(f -> f.getController() instanceof IImportedField).collect(Collectors.toList()));
            sourceFields.stream()
                .map(f -> new MoveRuleItem(f, newValue.rule.getMatchFields().containsKey(f.getUuid()) ? destFieldsMap.get(newValue.rule.getMatchFields().get(f.getUuid())) : null))
                .forEach(i -> ruleTable.getItems().add(i));

            // Setting both buttons fires their listeners below, which write the same createCopy
            // value back into the rule.
            copyMode.setSelected(newValue.rule.isCreateCopy());
            moveMode.setSelected(!newValue.rule.isCreateCopy());
        });
        deleteEntryButton.disableProperty().bind(rulesList.getSelectionModel().selectedItemProperty().isNull());

        copyMode.visibleProperty().bind(ruleTable.visibleProperty());
        moveMode.visibleProperty().bind(ruleTable.visibleProperty());

        // Only the button that becomes selected writes; its partner's change to false is ignored,
        // so each toggle writes once.
        copyMode.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue && rulesList.getSelectionModel().getSelectedItem() != null){
                rulesList.getSelectionModel().getSelectedItem().rule.setCreateCopy(true);
            }
        });
        moveMode.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue && rulesList.getSelectionModel().getSelectedItem() != null) {
                rulesList.getSelectionModel().getSelectedItem().rule.setCreateCopy(false);
            }
        });
    }

    /**
     * A cancelled library dialog adds nothing; otherwise the new rule starts in copy mode and is
     * selected so its table appears.
     */
    public void onAddRuleButton(ActionEvent actionEvent) {

        mainController.openSelectLibraryDialog().ifPresent(destLibrary -> {
            var rule = new MoveRule();
            rule.setCreateCopy(true);
            rule.setDestLibraryUUID(destLibrary.getUuid());

            var destFields = ModelUtils.getFields(destLibrary.getUuid());

            // pre-match fields with the same type and title
            ModelUtils.getFields(library.getUuid()).forEach(t -> {
                // For each source field, the first destination field with equal type code, equal
                // title and an IImportedField controller is mapped. Source fields without such a
                // match stay out of matchFields. Example: "Price" matches "Price" of the same type
                // code, but not "price", since equals is case-sensitive.
                destFields.stream()
                        .filter(df -> df.getTypeCode().equals(t.getTypeCode()) && df.getTitle().equals(t.getTitle()) && df.getController() instanceof IImportedField)
                        .findFirst().ifPresent(df -> rule.getMatchFields().put(t.getUuid(), df.getUuid()));
            });

            var ruleModel = new MoveRuleModel(rule, destLibrary);
            rulesList.getItems().add(ruleModel);
            rulesList.getSelectionModel().select(ruleModel);
        });
    }

    public void onDeleteRuleButton(ActionEvent actionEvent) {
        // The delete button is disabled while nothing is selected.
        rulesList.getItems().remove(rulesList.getSelectionModel().getSelectedItem());
    }

    public void onCopyRuleButton(ActionEvent actionEvent) {
        var selected = rulesList.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        // The rule is deep-copied by Java serialization, so the copy's matchFields and flag change
        // independently of the original; the destination library object is shared.
        var ruleModel = new MoveRuleModel(SerializationUtils.clone(selected.rule), selected.dest);
        rulesList.getItems().add(ruleModel);
        rulesList.getSelectionModel().select(ruleModel);
    }

    /**
     * Pairs a rule with its resolved destination library so the list can show that library's
     * title.
     */
    public static class MoveRuleModel{
        private MoveRule rule;
        private LocalLibrary dest;

        public MoveRuleModel(MoveRule rule, LocalLibrary dest) {
            this.rule = rule;
            this.dest = dest;
        }
    }

    private static class MoveRuleListItemCell extends ListCell<MoveRuleModel> {

        @Override
        protected void updateItem(MoveRuleModel item, boolean empty) {
            super.updateItem(item, empty);
            // The text must not be bound before setText; JavaFX throws when a bound property is
            // set.
            textProperty().unbind();
            if(empty){
                setText(null);
                setGraphic(null);
            } else {
                setText(item.dest.getTitle());
            }
        }
    }

    /**
     * One table row: a source field and its mapped destination field, null when unmapped.
     */
    public static class MoveRuleItem{
        private final SimpleObjectProperty<FieldTemplate> sourceField;
        private final SimpleObjectProperty<FieldTemplate> destField;

        public MoveRuleItem(FieldTemplate sourceField, FieldTemplate destField) {
            this.sourceField = new SimpleObjectProperty<>(sourceField);
            this.destField = new SimpleObjectProperty<>(destField);
        }

        public SimpleObjectProperty<FieldTemplate> sourceFieldProperty() {
            return sourceField;
        }

        public SimpleObjectProperty<FieldTemplate> destFieldProperty() {
            return destField;
        }
    }
}
