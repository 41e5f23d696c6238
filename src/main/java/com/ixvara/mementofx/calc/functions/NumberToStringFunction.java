/*
 * Implements the numberToString calc function. It parses the first argument into a BigDecimal. It
 * then formats the value either to a fixed scale or with trailing zeros removed, and returns the
 * result as text.
 */
package com.ixvara.mementofx.calc.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * numberToString(number[, decimals]): the number as text, rounded half up to the given decimals;
 * without them a whole number loses its ".0" and others keep their digits.
 */
public class NumberToStringFunction implements Function {
    @Override
    public String getName() {
        return "numberToString";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        List<String> args = FunctionArgs.strings(arguments, 1, getName());
        // BigDecimal.valueOf uses the double's shortest text, so 0.1 stays 0.1 instead of its full
        // binary expansion.
        BigDecimal number = BigDecimal.valueOf(FunctionArgs.number(args.get(0)));
        String text;
        if (args.size() > 1) {
            // The decimal count is truncated to int, so 2.345 with 2 gives "2.35".
            text = number.setScale((int) FunctionArgs.number(args.get(1)), RoundingMode.HALF_UP).toPlainString();
        } else {
            number = number.stripTrailingZeros();
            // stripTrailingZeros turns 100 into 1E+2 with scale -2, and setScale(0) restores
            // "100". A value of 2.50 gives "2.5".
            text = (number.scale() < 0 ? number.setScale(0) : number).toPlainString();
        }
        return FunctionArgs.text(text);
    }
}
