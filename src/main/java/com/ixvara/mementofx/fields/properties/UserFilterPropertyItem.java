/*
 * Builds the property-sheet editor for a user field filter rule: a condition choice (is one of /
 * is not one of) above a check list of the library's team users. The editor's filterProperty is
 * the value the property sheet reads and writes. Setting it from outside refreshes the two
 * controls, and user edits in the controls rebuild a rule and push it back. A boolean flag stops
 * the two directions from feeding each other during a refresh.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.controllers.SelectUserController;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.filters.MultipleValuesFilterBase;
import com.ixvara.mementofx.filters.UserFieldFilter;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class UserFilterPropertyItem extends FieldPropertyItem<UserFieldFilter.UserFieldFilterRule> implements IPropertyEditorCreater {

    /**
     * Used on every createEditor call to load that library's team users into the check list.
     */
    private final LocalLibrary library;
    /**
     * Bound to both visible and managed, so a hidden editor also takes no layout space.
     */
    private BooleanBinding isVisible;

    public UserFilterPropertyItem(String name, LocalLibrary library, UserFieldFilter.UserFieldFilterRule value, Consumer<UserFieldFilter.UserFieldFilterRule> saver, BooleanBinding isVisible) {
        super(name, UserFieldFilter.UserFieldFilterRule.class, value, saver);
        this.library = library;
        this.isVisible = isVisible;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        // A new control per call, so each editor gets its own listeners and loads the user list
        // afresh.
        UserFilterChoiceEditor propertyEditor = new UserFilterChoiceEditor(library);
        propertyEditor.visibleProperty().bind(isVisible);
        propertyEditor.managedProperty().bind(isVisible);

        // Adapter for the property sheet: setValue and getObservableValue both go through
        // filterProperty, so the sheet sees exactly the rules the control publishes.
        return new AbstractPropertyEditor<UserFieldFilter.UserFieldFilterRule, UserFilterChoiceEditor>(this, propertyEditor) {
            @Override
            public void setValue(UserFieldFilter.UserFieldFilterRule value) {
                getEditor().filterProperty.set(value);
            }

            @Override
            protected ObservableValue<UserFieldFilter.UserFieldFilterRule> getObservableValue() {
                return getEditor().filterProperty;
            }
        };
    }

    public static class UserFilterChoiceEditor extends VBox {

        private final SimpleObjectProperty<UserFieldFilter.UserFieldFilterRule> filterProperty = new SimpleObjectProperty<>();
        private final ObjectBinding<UserFieldFilter.UserFieldFilterRule> editedRule;
        /**
         * True only while the filterProperty listener is copying a rule into the controls;
         * editedRule changes fired in that window are not written back.
         */
        private boolean edited = false;

        public UserFilterChoiceEditor(LocalLibrary library) {
            super(5);

            ChoiceBox<MultipleValuesFilterBase.MultipleValuesConditionTypes> conditionType = new ChoiceBox<>(FXCollections.observableArrayList(Arrays.asList(
                    MultipleValuesFilterBase.MultipleValuesConditionTypes.IS_ONE_OF,
                    MultipleValuesFilterBase.MultipleValuesConditionTypes.IS_NOT_ONE_OF
            )));
            // Looks up the label by the lower-cased constant name, e.g. IS_NOT_ONE_OF reads the
            // string "filter.is_not_one_of".
            conditionType.setConverter(TextUtils.creteStringConverter(t -> CommonStrings.getString("filter." + t.name().toLowerCase(Locale.ROOT))));
            conditionType.setId("condition");
            // Matches the fallback the filterProperty listener uses when the rule is null.
            conditionType.getSelectionModel().select(MultipleValuesFilterBase.MultipleValuesConditionTypes.IS_ONE_OF);

            conditionType.setPrefWidth(300);
            CheckComboBox<UserProfileModel3> valuesComboBox = new CheckComboBox<>(FXCollections.observableArrayList(SelectUserController.getLibraryTeamUsers(library.getUuid(), Collections.emptySet())));
            valuesComboBox.setId("items");
            valuesComboBox.setConverter(TextUtils.creteStringConverter(t -> t.getDisplayName()));
            valuesComboBox.setPrefWidth(300);

            filterProperty.addListener((o, ov, nv) -> {
                edited = true;
                conditionType.getSelectionModel().select(nv!=null ? nv.getType() : MultipleValuesFilterBase.MultipleValuesConditionTypes.IS_ONE_OF);
                valuesComboBox.getCheckModel().clearChecks();
                // Checks only listed users whose username is in the rule. A null rule leaves all
                // unchecked. A username not among the team users stays unchecked and drops out of
                // the next rule built from the controls.
                valuesComboBox.getItems().stream().filter(u -> nv != null && nv.getUsers().contains(u.getUsername())).forEach(u -> valuesComboBox.getCheckModel().check(u));
                edited = false;
            });

            // Recomputed whenever the selected condition or the set of checked users changes,
            // giving a rule of that condition and the checked usernames.
            editedRule = Bindings.createObjectBinding(() -> UserFieldFilter.UserFieldFilterRule.create(
                            conditionType.getSelectionModel().getSelectedItem(),
                            valuesComboBox.getCheckModel().getCheckedItems().stream().map(UserProfileModel3::getUsername).toList()),
                    conditionType.getSelectionModel().selectedItemProperty(),
                    valuesComboBox.getCheckModel().getCheckedItems());
            editedRule.addListener((observableValue, oldRule, newRule) -> {
                if(!edited) {
                    filterProperty.set(newRule);
                }
            });
            getChildren().addAll(conditionType, valuesComboBox);
        }

        public UserFieldFilter.UserFieldFilterRule getFilterProperty() {
            return filterProperty.get();
        }

        public SimpleObjectProperty<UserFieldFilter.UserFieldFilterRule> filterPropertyProperty() {
            return filterProperty;
        }
    }

}
