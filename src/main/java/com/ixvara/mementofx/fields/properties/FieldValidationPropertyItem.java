/*
 * Shows a field's validation rule on a property sheet as a button and opens a dialog to change it.
 * The editor keeps the rule in a local property. The button text follows that property, the dialog
 * result replaces it, the clear button sets it to null, and the sheet reads changes through the
 * editor's observable value. The dialog builds its rule pane with the filter of the template's
 * controller.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Edits a field's validation rule with the field's own filter editor and an optional message.
 */
public class FieldValidationPropertyItem extends FieldPropertyItem<FieldValidationRule> implements IPropertyEditorCreater {

    /**
     * Gives the filter, the title and the rule description.
     */
    private final FieldTemplate template;

    public FieldValidationPropertyItem(FieldTemplate template, FieldValidationRule value, Consumer<FieldValidationRule> saver) {
        super("validation", FieldValidationRule.class, value, saver);
        this.template = template;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        // Starts from the item's value; later edits are kept here until the sheet reads them.
        SimpleObjectProperty<FieldValidationRule> rule = new SimpleObjectProperty<>((FieldValidationRule) getValue());
        Button edit = new Button();
        edit.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(edit, Priority.ALWAYS);
        // Null shows the localized "none"; otherwise the button shows the rule's own message or a
        // generated one.
        edit.textProperty().bind(Bindings.createStringBinding(() -> rule.get() == null ? CommonStrings.getString("none")
                : rule.get().buildValidationMessage(template), rule));
        // A cancelled dialog gives an empty result and leaves the rule as it was.
        edit.setOnAction(e -> showRuleDialog(rule.get()).ifPresent(rule::set));
        Button clear = new Button("", new FontIcon("fth-x"));
        // There is nothing to clear when no rule is set.
        clear.disableProperty().bind(rule.isNull());
        clear.setOnAction(e -> rule.set(null));
        return new AbstractPropertyEditor<FieldValidationRule, HBox>(this, new HBox(3, edit, clear)) {
            @Override
            protected ObservableValue<FieldValidationRule> getObservableValue() {
                return rule;
            }

            @Override
            public void setValue(FieldValidationRule value) {
                rule.set(value);
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private java.util.Optional<FieldValidationRule> showRuleDialog(FieldValidationRule current) {
        // Raw types are used because the filter's rule type is not known here.
        IFieldFilter filter = template.getController().getFilter();
        IFilterRules rules = current != null ? current.getRules(template) : null;
        // A new rule starts from the filter's default rules; an existing rule is opened with its
        // own rules, read for this template.
        Node ruleNode = filter.createFilterOption(rules != null ? rules : filter.createDefaultRules(), template);
        TextField message = new TextField(current != null ? current.getMessage() : null);
        message.setPromptText(CommonStrings.getString("field.property.validation.message"));

        Dialog<FieldValidationRule> dialog = new Dialog<>();
        dialog.setTitle(template.getTitle());
        dialog.getDialogPane().setContent(new VBox(10, ruleNode, message));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // OK saves the rule pane through the same filter. Any other button returns null, which
        // showAndWait turns into an empty result.
        dialog.setResultConverter(b -> b == ButtonType.OK
                ? new FieldValidationRule(filter.saveRule(ruleNode), message.getText()) : null);
        return dialog.showAndWait();
    }
}
