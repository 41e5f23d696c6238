/*
 * Implements refAvg, the mean of all numeric arguments; for example, '3;4' gives 3.5.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.stream.DoubleStream;

public class RefAvgAggregationFunction extends RefAggregationFunctionBase {
    @Override
    public String getName() {
        return "refAvg";
    }

    @Override
    protected double aggregate(DoubleStream values, int count) {
        // count is the number of values and is never zero here, so no division by zero occurs.
        return values.sum() / count;
    }
}
