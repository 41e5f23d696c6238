/*
 * Registers a JEval function, formatDurationText, that turns a number of seconds into duration
 * text. The first comma-separated argument is parsed as seconds, and an optional second argument
 * names a TimeUnits constant, defaulting to "second". Both go to
 * DurationFieldController.formatDurationLong as milliseconds, together with DAY.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.units.TimeUnits;

import java.util.ArrayList;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

public class SecToDurationTextFunction implements Function {
    @Override
    public String getName() {
        return "formatDurationText";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        ArrayList infoArr = FunctionHelper.getStrings(arguments, ',');

        // An empty argument string yields no items; anything after the second argument is ignored.
        if (infoArr.isEmpty()) // we needs 1 arguments, separated by commas
            throw new FunctionException("One argument is required.");

        Double seconds;
        try {
            seconds = Double.parseDouble(infoArr.get(0).toString());
        } catch(Exception e) {
            throw new FunctionException("Invalid argument: " + arguments);
        }

        String resultTimeUnit = "second";
        if (infoArr.size() > 1) {
            // Single quotes are stripped so the unit can be written as a JEval string literal.
            resultTimeUnit = FunctionHelper.trimAndRemoveQuoteChars(infoArr.get(1).toString(), '\'');
        }

        // Seconds are scaled to milliseconds and cast to long, so fractions of a millisecond are
        // dropped: 1.5 becomes 1500, and 0.0004 becomes 0.
        String formatDurationResult = DurationFieldController.formatDurationLong((long) (seconds*1000), getTimeUnit(resultTimeUnit), TimeUnits.DAY);
        // 1 is the string result type
        return new FunctionResult(formatDurationResult, 1);
    }

    private TimeUnits getTimeUnit(String name) throws FunctionException {
        try {
            // Upper-casing makes the lookup case-insensitive, so 'minute' is looked up as MINUTE;
            // a name with no matching constant raises FunctionException.
            return TimeUnits.valueOf(name.toUpperCase());
        } catch (Exception e) {
            throw new FunctionException("Invalid argument: " + name);
        }
    }
}
