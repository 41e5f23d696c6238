/*
 * A JEval function that formats a count of seconds as hours, minutes and seconds.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.List;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * formatDuration(seconds): a duration as "H:mm:ss", hours not wrapped at a day: 90061 gives
 * "25:01:01". A negative duration gets a leading minus.
 */
public class SecToDurationFunction implements Function {
    @Override
    public String getName() {
        return "formatDuration";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        List<String> args = FunctionArgs.strings(arguments, 1, getName());
        // The cast truncates toward zero, so -1.9 becomes -1, which prints "-0:00:01".
        long seconds = (long) FunctionArgs.number(args.get(0));
        long abs = Math.abs(seconds);
        // For 3725: 3725 / 3600 gives 1 hour, 3725 / 60 = 62 and 62 % 60 give 2 minutes, 3725 % 60
        // gives 5 seconds, so the text is "1:02:05".
        return FunctionArgs.text(String.format("%s%d:%02d:%02d", seconds < 0 ? "-" : "", abs / 3600, abs / 60 % 60, abs % 60));
    }
}
