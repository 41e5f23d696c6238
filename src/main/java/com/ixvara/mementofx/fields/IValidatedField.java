/*
 * Stores a validation rule in a field controller's JSON options and marks the edit control when a
 * value fails. getValidationRule and setValidationRule read and write the "validation" string
 * through FieldControllerBase. addValidationProperty puts an editor for the rule on the property
 * sheet, and showValidationMessage sets or clears the error mark. All the defaults cast this to
 * FieldControllerBase.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.FieldValidationPropertyItem;
import com.ixvara.mementofx.filters.FieldValidationRule;

import javafx.scene.Node;
import javafx.scene.control.Control;

import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;

/**
 * A field type whose value can be checked against a validation rule on save. Implemented by
 * FieldControllerBase subclasses only.
 */
public interface IValidatedField {

    /**
     * One shared decoration object marks the controls of every field.
     */
    StyleClassValidationDecoration VALIDATION_DECORATION = new StyleClassValidationDecoration();

    default FieldValidationRule getValidationRule(FieldTemplate template) {
        // A missing or empty "validation" string gives null, meaning no rule.
        return FieldValidationRule.fromJson(((FieldControllerBase) this).getJsonOptions(template).validation);
    }

    default void setValidationRule(FieldTemplate template, FieldValidationRule rule) {
        FieldControllerBase controller = (FieldControllerBase) this;
        // A null rule stores null, which getValidationRule reads back as null.
        controller.saveJsonOptions(template, controller.getJsonOptions(template).setValidation(rule != null ? rule.toJson() : null));
    }

    default Control getControlForValidationDecorator(Node editNode) {
        // Non-Control nodes get no mark; override this to point at the control inside a composite
        // node.
        return editNode instanceof Control ? (Control) editNode : null;
    }

    /**
     * A null message removes the mark.
     */
    default void showValidationMessage(Node editNode, String message) {
        Control control = getControlForValidationDecorator(editNode);
        if (control == null) {
            return;
        }
        // Old marks are removed first, so repeated calls never stack marks.
        VALIDATION_DECORATION.removeDecorations(control);
        if (message != null) {
            VALIDATION_DECORATION.applyValidationDecoration(ValidationMessage.error(control, message));
        }
    }

    default void addValidationProperty(FieldPropertiesBuilder builder, FieldTemplate template) {
        // The rule editor is built from the controller's filter, so without a filter the property
        // is left out.
        if (((FieldControllerBase) this).getFilter() != null) {
            builder.add(new FieldValidationPropertyItem(template, getValidationRule(template), r -> setValidationRule(template, r)));
        }
    }
}
