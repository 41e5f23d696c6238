package com.ixvara.mementofx.calc.functions;

import java.util.List;
import java.util.stream.DoubleStream;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Aggregates all numeric arguments, such as the values of a field in the linked entries:
 * sum(#{link.price}). No argument gives 0.
 */
abstract class RefAggregationFunctionBase implements Function {
    protected abstract double aggregate(DoubleStream values, int count);

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        List<String> args = FunctionArgs.strings(arguments);
        double[] values = new double[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = FunctionArgs.number(args.get(i));
        }
        return FunctionArgs.numeric(values.length == 0 ? 0 : aggregate(DoubleStream.of(values), values.length));
    }
}
