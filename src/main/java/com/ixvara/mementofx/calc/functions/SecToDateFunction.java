/*
 * A JEval function that turns a count of seconds since the epoch into text. execute reads one
 * argument, scales it to milliseconds and formats it with getFormat, which subclasses override to
 * show a time or a date and time instead.
 */
package com.ixvara.mementofx.calc.functions;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * secToDate(seconds): the date as text in the default locale's format.
 */
public class SecToDateFunction implements Function {
    @Override
    public String getName() {
        return "secToDate";
    }

    protected DateFormat getFormat() {
        return DateFormat.getDateInstance();
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        List<String> args = FunctionArgs.strings(arguments, 1, getName());
        // The seconds are multiplied by 1000 before the cast, so a fraction of a second survives
        // as milliseconds; 1.5 becomes 1500 ms.
        return FunctionArgs.text(getFormat().format(new Date((long) (FunctionArgs.number(args.get(0)) * 1000))));
    }
}
