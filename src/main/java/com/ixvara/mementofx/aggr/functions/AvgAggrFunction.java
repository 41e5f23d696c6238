/*
 * Averages numeric field values by summing them with a counting accumulator and dividing by the
 * count.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.FieldTemplate;

/**
 * The mean of the non-empty values: 2, empty and 4 give 3.
 */
public class AvgAggrFunction extends DoubleAggrFunctionBase {
    @Override
    public String getCode() {
        return "avg";
    }

    @Override
    public DoubleAccumulator2 createAccumulateObject(FieldTemplate template) {
        return new DoubleAccumulator2(Double::sum, 0) {
            @Override
            public double doubleValue() {
                // get() is the running sum and getCount() the number of values added, e.g. 6 / 2 =
                // 3; a zero count gives 0 instead of dividing.
                return getCount() == 0 ? 0 : get() / getCount();
            }
        };
    }
}
