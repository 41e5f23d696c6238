/*
 * Implements the now calc function, which takes no arguments and returns the current time in whole
 * seconds as a number.
 */
package com.ixvara.mementofx.calc.functions;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * now(): the current time in seconds, the unit dates have in calc expressions.
 */
public class NowFunction implements Function {
    @Override
    public String getName() {
        return "now";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        // Integer division truncates the milliseconds, e.g. 12345 ms gives 12.
        return FunctionArgs.numeric(System.currentTimeMillis() / 1000);
    }
}
