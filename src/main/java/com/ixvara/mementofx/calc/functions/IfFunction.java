/*
 * Implements the if calc function. It requires three arguments, tests the first as a number or as
 * text, and returns the second or third through FunctionArgs.value.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.List;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * if(condition, then, else): a condition is true when it is a non-zero number or a non-empty text.
 * The chosen value keeps its kind, number or text.
 */
public class IfFunction implements Function {
    @Override
    public String getName() {
        return "if";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        List<String> args = FunctionArgs.strings(arguments, 3, getName());
        String condition = args.get(0).trim();
        // "0" and "0.0" are false, "abc" is true, and an empty text is false. Quotes were already
        // removed by strings.
        boolean value = FunctionArgs.isNumber(condition) ? FunctionArgs.number(condition) != 0 : !condition.isEmpty();
        // Numeric-looking text in the chosen argument comes back as a number, e.g. "5" becomes
        // numeric 5.0.
        return FunctionArgs.value(value ? args.get(1) : args.get(2));
    }
}
