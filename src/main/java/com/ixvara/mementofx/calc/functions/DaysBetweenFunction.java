/*
 * Implements the daysBetween calc function. Both arguments, in seconds, become local dates in the
 * system zone, and the count of calendar days between them is returned as a number.
 */
package com.ixvara.mementofx.calc.functions;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * daysBetween(from, to): whole calendar days from the first date (seconds) to the second; negative
 * when the second is earlier.
 */
public class DaysBetweenFunction implements Function {
    @Override
    public String getName() {
        return "daysBetween";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        List<String> args = FunctionArgs.strings(arguments, 2, getName());
        // Counts local dates, not elapsed time: 23:00 one day to 01:00 the next gives 1, although
        // only two hours passed.
        return FunctionArgs.numeric(ChronoUnit.DAYS.between(toDate(args.get(0)), toDate(args.get(1))));
    }

    /**
     * Seconds are truncated to a whole number before conversion in the system default zone.
     */
    static LocalDate toDate(String seconds) throws FunctionException {
        return Instant.ofEpochSecond((long) FunctionArgs.number(seconds)).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
