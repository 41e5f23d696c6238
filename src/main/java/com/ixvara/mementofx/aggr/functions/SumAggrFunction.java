/*
 * Sums numeric values from 0; it is the only numeric function here whose result is still shown
 * when there are no values.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.FieldTemplate;

public class SumAggrFunction extends DoubleAggrFunctionBase {
    @Override
    public String getCode() {
        return "sum";
    }

    @Override
    public DoubleAccumulator2 createAccumulateObject(FieldTemplate template) {
        return new DoubleAccumulator2(Double::sum, 0);
    }

    @Override
    protected boolean isDefinedWhenEmpty() {
        // With no values the sum 0 is formatted and shown, e.g. "0", instead of an empty text.
        return true;
    }
}
