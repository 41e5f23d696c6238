/*
 * Base for numeric aggregations: accumulate feeds field values read through the field's controller
 * into a DoubleAccumulator2, and getTextResult formats the accumulated double. Subclasses supply
 * the accumulator's operator and identity.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;

import java.text.Format;
import java.text.NumberFormat;

/**
 * Aggregates the double values of numeric fields. Empty fields are skipped, so they change
 * neither the result nor the count.
 */
public abstract class DoubleAggrFunctionBase implements IAggrFunction<DoubleAccumulator2> {

    @Override
    public void accumulate(DoubleAccumulator2 accumulator, EntryField field) {
        if (field == null || field.isEmptyValue()) return;
        // Fields whose controller does not implement IFieldDoubleValue are skipped without error.
        if (field.getTemplate().getController() instanceof IFieldDoubleValue dv) {
            Double value = dv.getDoubleValue(field);
            // A null value is skipped, so it does not raise the count.
            if (value != null) {
                accumulator.accumulate(value);
            }
        }
    }

    @Override
    public String getTextResult(DoubleAccumulator2 accumulator, FieldTemplate template, Format format) {
        // Min, max and average of nothing have no value.
        if (!accumulator.isAccumulated() && !isDefinedWhenEmpty()) {
            return "";
        }
        // A given format wins; otherwise the field's own double format is used, or the default
        // locale number format when there is no numeric template.
        Format f = format;
        if (f == null) {
            f = template != null && template.getController() instanceof IFieldDoubleValue dv ?
                    dv.getDoubleValueTextFormat(template) : NumberFormat.getNumberInstance();
        }
        return f.format(accumulator.doubleValue());
    }

    /**
     * Subclasses return true when aggregating no values still has a meaningful result, such as a
     * sum of 0.
     */
    protected boolean isDefinedWhenEmpty() {
        return false;
    }
}
