/*
 * Supplies the two hooks of its base editor for calculation fields: which fields may be used as
 * variables, and the text written for one.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.calc.CalcEvaluator;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.function.Predicate;

/**
 * The expression of a calculation field (view calc_field_properties.fxml); fields that have a
 * calculation value are inserted as #{name}.
 */
public class CalcFieldPropertiesController extends ScriptFieldPropertiesControllerBase {

    @Override
    protected Predicate<FieldTemplate> fieldVariableFilter() {
        // Only fields whose controller yields a calculation value are offered; all others are left
        // out of the variable list.
        return t -> t.getController() instanceof ICalcValue;
    }

    @Override
    protected String getVariableSyntax(FieldTemplate field) {
        // The title is escaped before being wrapped, so a title holding characters special to the
        // expression still forms one variable.
        return "#{" + CalcEvaluator.escapeVariableName(field.getTitle()) + "}";
    }
}
