/*
 * Takes the largest numeric value, starting from negative infinity so any real value replaces it.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.FieldTemplate;

public class MaxAggrFunction extends DoubleAggrFunctionBase {
    @Override
    public String getCode() {
        return "max";
    }

    @Override
    public DoubleAccumulator2 createAccumulateObject(FieldTemplate template) {
        // With no values the count stays 0, so the base class shows an empty text rather than
        // infinity.
        return new DoubleAccumulator2(Math::max, Double.NEGATIVE_INFINITY);
    }
}
