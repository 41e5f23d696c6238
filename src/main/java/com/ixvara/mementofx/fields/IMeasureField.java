/*
 * Reads a template's unit, either a predefined NumberUnits value or a custom unit string.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.units.NumberUnits;

/**
 * A numeric field type that may carry a unit of measure.
 */
public interface IMeasureField {
    NumberUnits getNumberUnit(FieldTemplate template);

    String getCustomNumberUnit(FieldTemplate template);
}
