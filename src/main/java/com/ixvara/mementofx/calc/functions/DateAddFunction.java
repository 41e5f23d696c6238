/*
 * Implements the dateAdd calc function. It reads a date in seconds, an amount and an optional unit
 * from the evaluated arguments. It shifts the date in the system time zone and returns the new
 * date in seconds as a numeric result.
 */
package com.ixvara.mementofx.calc.functions;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * dateAdd(date, amount[, 'unit']): the date (seconds) moved by a whole amount of 'second',
 * 'minute', 'hour', 'day' (default), 'week', 'month' or 'year'. Months and years follow the
 * calendar: 31 Jan plus 1 month is 28 or 29 Feb.
 */
public class DateAddFunction implements Function {
    @Override
    public String getName() {
        return "dateAdd";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        // Two arguments are required; an optional third gives the unit.
        List<String> args = FunctionArgs.strings(arguments, 2, getName());
        // Fractional seconds are truncated. The date is taken in the system default zone, so day
        // and larger steps keep the local clock time across daylight-saving changes.
        ZonedDateTime date = Instant.ofEpochSecond((long) FunctionArgs.number(args.get(0))).atZone(ZoneId.systemDefault());
        // The amount is rounded half up, so 1.5 gives 2 and -1.5 gives -1.
        long amount = Math.round(FunctionArgs.number(args.get(1)));
        // The unit is trimmed and lowercased, so 'Days' also matches.
        String unit = args.size() > 2 ? args.get(2).trim().toLowerCase() : "day";
        ChronoUnit chronoUnit = switch (unit) {
            case "second", "seconds" -> ChronoUnit.SECONDS;
            case "minute", "minutes" -> ChronoUnit.MINUTES;
            case "hour", "hours" -> ChronoUnit.HOURS;
            case "day", "days" -> ChronoUnit.DAYS;
            case "week", "weeks" -> ChronoUnit.WEEKS;
            case "month", "months" -> ChronoUnit.MONTHS;
            case "year", "years" -> ChronoUnit.YEARS;
            default -> throw new FunctionException("Invalid argument: " + unit);
        };
        // For example, 31 Jan plus 1 month clamps to the last day of February before conversion
        // back to seconds.
        return FunctionArgs.numeric(date.plus(amount, chronoUnit).toEpochSecond());
    }
}
