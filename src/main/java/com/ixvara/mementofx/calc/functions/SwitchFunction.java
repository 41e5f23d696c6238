/*
 * A JEval function that picks one argument by matching the first against the case arguments. The
 * loop walks the case and result pairs, and a leftover unpaired argument is the default.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.List;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * switch(value, case1, result1, case2, result2, ..., [default]): the result of the first case equal
 * to the value (numbers compared as numbers); with no match the default, or an empty text.
 */
public class SwitchFunction implements Function {
    @Override
    public String getName() {
        return "switch";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        List<String> args = FunctionArgs.strings(arguments, 3, getName());
        String value = args.get(0);
        int i = 1;
        // The loop stops with i at the first unpaired index. With 5 arguments i ends at 5, which
        // is out of range, so the result is empty text. With 6 arguments i also ends at 5, the
        // default's index.
        for (; i + 1 < args.size(); i += 2) {
            if (same(value, args.get(i))) {
                return FunctionArgs.value(args.get(i + 1));
            }
        }
        return i < args.size() ? FunctionArgs.value(args.get(i)) : FunctionArgs.text("");
    }

    private static boolean same(String a, String b) throws FunctionException {
        // Comparing as numbers makes "1" and "1.0" match; otherwise the texts must be exactly
        // equal, case included.
        if (FunctionArgs.isNumber(a) && FunctionArgs.isNumber(b)) {
            return FunctionArgs.number(a) == FunctionArgs.number(b);
        }
        return a.equals(b);
    }
}
