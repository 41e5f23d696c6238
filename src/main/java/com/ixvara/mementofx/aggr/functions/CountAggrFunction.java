/*
 * Counts non-empty fields of any type by adding 1 per field and reporting the accumulator's count.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.text.Format;

/**
 * Counts the entries whose field is not empty; works for any field type.
 */
public class CountAggrFunction extends DoubleAggrFunctionBase {
    @Override
    public String getCode() {
        return "count";
    }

    @Override
    public DoubleAccumulator2 createAccumulateObject(FieldTemplate template) {
        return new DoubleAccumulator2(Double::sum, 0);
    }

    /**
     * Replaces the base rule that needs a numeric controller, so text or image fields count too.
     */
    @Override
    public void accumulate(DoubleAccumulator2 accumulator, EntryField field) {
        if (field != null && !field.isEmptyValue()) {
            // Adds 1 so the sum also equals the count; only the count is read.
            accumulator.accumulate(1);
        }
    }

    @Override
    public String getTextResult(DoubleAccumulator2 accumulator, FieldTemplate template, Format format) {
        // Uses the count rather than a formatted double, so the format is ignored and no entries
        // give "0" instead of an empty text.
        return String.valueOf(accumulator.getCount());
    }
}
