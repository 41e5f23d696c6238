/*
 * Implements refSum, the total of all numeric arguments; for example, '3;4' and 5 give 12.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.stream.DoubleStream;

public class RefSumAggregationFunction extends RefAggregationFunctionBase {
    @Override
    public String getName() {
        return "refSum";
    }

    @Override
    protected double aggregate(DoubleStream values, int count) {
        return values.sum();
    }
}
