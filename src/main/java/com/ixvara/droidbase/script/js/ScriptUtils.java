/*
 * Static helpers that turn values a Rhino script hands to Java into Java lists, strings and dates.
 * They return null rather than throwing when a value is of the wrong kind.
 */
package com.ixvara.droidbase.script.js;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * Conversions of values coming from scripts.
 */
public final class ScriptUtils {
    private ScriptUtils() {
    }

    /** The items of a script array or Java list, or null when the value is not a list. */
    @SuppressWarnings("unchecked")
    public static List<Object> toList(Object value) {
        if (value instanceof NativeArray array) {
            // Copies the items, so later edits to the result do not reach the script array.
            return new ArrayList<>(array);
        }
        if (value instanceof List<?> list) {
            return new ArrayList<>((List<Object>) list);
        }
        return null;
    }

    public static List<String> toStringList(List<?> list) {
        List<String> result = new ArrayList<>();
        for (Object o : list) {
            // Context.toString applies JavaScript conversion, so 3 becomes "3" and true becomes
            // "true"; null stays null.
            result.add(o == null ? null : Context.toString(o));
        }
        return result;
    }

    /** A script Date or java.util.Date as a Date, or null for any other value. */
    public static Date toDate(Object value) {
        if (value instanceof Date date) {
            return date;
        }
        if (value instanceof Scriptable s && "Date".equals(s.getClassName())) {
            // A script Date converts to its epoch milliseconds; an invalid date gives NaN, which
            // becomes null.
            double time = Context.toNumber(value);
            return Double.isNaN(time) ? null : new Date((long) time);
        }
        return null;
    }
}
