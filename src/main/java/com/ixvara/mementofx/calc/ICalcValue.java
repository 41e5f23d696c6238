/*
 * getCalcValue by default returns the raw string value from the controller of the field's own
 * template, unchanged; implementing types can override it to give another form.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.EntryField;

/**
 * A field type whose value can be used as a variable of a calc expression. Dates give seconds,
 * numbers their plain value, other types their raw text.
 */
public interface ICalcValue {
    default String getCalcValue(EntryField field) {
        return field.getTemplate().getController().getRawStringValue(field);
    }
}
