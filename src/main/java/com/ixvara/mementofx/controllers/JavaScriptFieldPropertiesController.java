/*
 * Sets the two hooks of ScriptFieldPropertiesControllerBase for JavaScript fields: which fields
 * are offered as variables, and how a variable is written.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.function.Predicate;

/**
 * The script of a JavaScript field (view calc_field_properties.fxml); any field with a value is
 * inserted as field('name').
 */
public class JavaScriptFieldPropertiesController extends ScriptFieldPropertiesControllerBase {

    @Override
    protected Predicate<FieldTemplate> fieldVariableFilter() {
        return t -> t.getController().isCanHaveValue();
    }

    @Override
    protected String getVariableSyntax(FieldTemplate field) {
        // For example, a field titled Price is written as field('Price').
        return "field('" + field.getTitle() + "')";
    }
}
