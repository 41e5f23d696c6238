/*
 * Implements refMin, the smallest of all numeric arguments; for example, '3;4' gives 3.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.stream.DoubleStream;

public class RefMinAggregationFunction extends RefAggregationFunctionBase {
    @Override
    public String getName() {
        return "refMin";
    }

    @Override
    protected double aggregate(DoubleStream values, int count) {
        // The stream is never empty, because the base returns 0 before calling aggregate, so
        // getAsDouble always finds a value.
        return values.min().getAsDouble();
    }
}
