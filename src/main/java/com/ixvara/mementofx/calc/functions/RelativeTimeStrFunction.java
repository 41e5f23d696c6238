/*
 * Implements the relativeTimeStr calc function. It subtracts the current second from the given
 * date. format then names the signed difference in the largest whole unit, as text.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.List;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * relativeTimeStr(seconds): the time relative to now in its largest whole unit, such as
 * "3 days ago" or "in 2 hours"; under a minute gives "now".
 */
public class RelativeTimeStrFunction implements Function {
    /**
     * Units use fixed lengths, with a month as 30 days and a year as 365. They are ordered largest
     * first and paired by index with UNIT_NAMES, so the first nonzero quotient wins.
     */
    private static final long[] UNIT_SECONDS = {365L * 86400, 30L * 86400, 7L * 86400, 86400, 3600, 60};
    private static final String[] UNIT_NAMES = {"year", "month", "week", "day", "hour", "minute"};

    @Override
    public String getName() {
        return "relativeTimeStr";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        List<String> args = FunctionArgs.strings(arguments, 1, getName());
        // A positive difference lies in the future, a negative one in the past.
        long diff = (long) FunctionArgs.number(args.get(0)) - System.currentTimeMillis() / 1000;
        return FunctionArgs.text(format(diff));
    }

    static String format(long diffSeconds) {
        long abs = Math.abs(diffSeconds);
        for (int i = 0; i < UNIT_SECONDS.length; i++) {
            // Integer division truncates, so 90 minutes gives "1 hour". 45 days gives 0 years and
            // then "1 month".
            long n = abs / UNIT_SECONDS[i];
            if (n > 0) {
                String text = n + " " + UNIT_NAMES[i] + (n > 1 ? "s" : "");
                return diffSeconds < 0 ? text + " ago" : "in " + text;
            }
        }
        // Reached only when less than 60 seconds separate the time from now, in either direction.
        return "now";
    }
}
