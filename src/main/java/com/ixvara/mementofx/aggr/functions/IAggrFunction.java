/*
 * Contract for aggregation functions: each has a code, creates a fresh accumulator per field,
 * accumulates the field values of each entry into it, and formats the final text.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.text.Format;

/**
 * An aggregation over the values of one field in many entries. A is the accumulator: create one,
 * feed it every field, then read the text result.
 */
public interface IAggrFunction<A> extends ITitledObject {
    /**
     * Also forms the resource key of the title.
     */
    String getCode();

    /**
     * Takes the template so the accumulator may depend on the field.
     */
    A createAccumulateObject(FieldTemplate template);

    /**
     * The field may be null or empty; implementations decide whether it counts.
     */
    void accumulate(A accumulator, EntryField field);

    /**
     * A null format means the field's own number format.
     */
    String getTextResult(A accumulator, FieldTemplate template, Format format);

    @Override
    default String getTitle() {
        // For example the code "sum" looks up the key "aggregation.function.sum".
        return CommonStrings.getString("aggregation.function." + getCode());
    }
}
