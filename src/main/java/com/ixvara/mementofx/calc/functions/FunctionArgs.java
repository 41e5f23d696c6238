/*
 * Shared by the calc functions to split argument text, parse numbers and wrap results. strings
 * splits and unquotes, number and isNumber parse, and numeric, text and value build the jeval
 * result with the matching type.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Argument and result helpers shared by the calc functions. Arguments arrive already evaluated,
 * separated by commas, text arguments in single quotes (which are removed).
 */
final class FunctionArgs {
    private FunctionArgs() {
    }

    /**
     * Null or blank input gives an empty list. Only values that start with a quote are unquoted,
     * so "3, 'abc'" gives ["3", "abc"].
     */
    static List<String> strings(String args) throws FunctionException {
        List<String> result = new ArrayList<>();
        if (args == null || args.trim().isEmpty()) return result;
        for (Object o : FunctionHelper.getStrings(args, ',')) {
            String value = o.toString().trim();
            result.add(value.startsWith("'") ? FunctionHelper.trimAndRemoveQuoteChars(value, '\'') : value);
        }
        return result;
    }

    /**
     * Fails when fewer than min arguments arrive. Extra arguments pass through for the caller to
     * read or ignore.
     */
    static List<String> strings(String args, int min, String name) throws FunctionException {
        List<String> result = strings(args);
        if (result.size() < min) {
            throw new FunctionException(name + ": " + min + " argument(s) required.");
        }
        return result;
    }

    /**
     * Any parse failure, including a null value, becomes a FunctionException naming the value.
     * Double.parseDouble also accepts forms such as "1e3" and "NaN".
     */
    static double number(String value) throws FunctionException {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            throw new FunctionException("Invalid number: " + value);
        }
    }

    static boolean isNumber(String value) {
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * In jeval's FunctionResult, type 0 marks a numeric result and type 1 a string result.
     */
    static FunctionResult numeric(double value) throws FunctionException {
        return new FunctionResult(Double.toString(value), 0);
    }

    static FunctionResult text(String value) throws FunctionException {
        return new FunctionResult(value, 1);
    }

    /**
     * A value keeps its kind: numbers stay numeric, anything else is text.
     */
    static FunctionResult value(String value) throws FunctionException {
        // For example, "12" becomes numeric "12.0" and "abc" stays text.
        return isNumber(value) ? numeric(number(value)) : text(value);
    }
}
