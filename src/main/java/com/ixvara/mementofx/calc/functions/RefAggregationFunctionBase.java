/*
 * Base of the refSum, refAvg, refMin and refMax calc functions. execute splits every argument,
 * including semicolon-separated quoted lists, into numbers. The subclass's aggregate then receives
 * those numbers and their count.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.DoubleStream;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Aggregates all numeric arguments, such as the values of a field in the linked entries:
 * refSum(#{link.price}), where the variable gives them as one quoted list '3;4'. The names
 * differ from the evaluator's own two-argument min and max. No argument gives 0.
 */
abstract class RefAggregationFunctionBase implements Function {
    /**
     * Called only when count is greater than zero.
     */
    protected abstract double aggregate(DoubleStream values, int count);

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        // A quoted argument may itself hold several values separated by semicolons.
        List<String> args = new ArrayList<>();
        for (String a : FunctionArgs.strings(arguments)) {
            // For example, "'3;4', 5" splits into 3, 4 and 5. Blank pieces are skipped, so a
            // trailing ";" does no harm.
            for (String v : a.split(";")) {
                if (!v.isBlank()) args.add(v);
            }
        }
        double[] values = new double[args.size()];
        for (int i = 0; i < values.length; i++) {
            // A single non-numeric piece fails the whole call with a FunctionException.
            values[i] = FunctionArgs.number(args.get(i));
        }
        // No values give 0 without calling aggregate, so subclasses never receive an empty stream.
        return FunctionArgs.numeric(values.length == 0 ? 0 : aggregate(DoubleStream.of(values), values.length));
    }
}
