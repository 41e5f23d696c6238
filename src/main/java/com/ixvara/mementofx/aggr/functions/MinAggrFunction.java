/*
 * Takes the smallest numeric value, starting from positive infinity so any real value replaces it.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.FieldTemplate;

public class MinAggrFunction extends DoubleAggrFunctionBase {
    @Override
    public String getCode() {
        return "min";
    }

    @Override
    public DoubleAccumulator2 createAccumulateObject(FieldTemplate template) {
        // With no values the count stays 0, so the base class shows an empty text rather than
        // infinity.
        return new DoubleAccumulator2(Math::min, Double.POSITIVE_INFINITY);
    }
}
