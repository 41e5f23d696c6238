/*
 * Static helpers that parse numbers out of strings and clamp ints to a range.
 */
package com.ixvara.mementofx.utils;

import java.text.NumberFormat;
import java.text.ParseException;

public class NumberUtils {

    /**
     * Uses the default locale's format, so "1,5" gives 1.5 under a comma-decimal locale. Only a
     * leading prefix is parsed, so "12abc" gives 12.0. Text with no leading number gives null.
     */
    public static Double parseDoubleSafe(String s) {
        try {
            return NumberFormat.getNumberInstance().parse(s).doubleValue();
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * Search from last start char to the following end char.
     * <p>
     * For example: searchIntegerBetweenChars("(2)", '(', ')') -> 2
     */
    public static Integer searchIntegerBetweenChars(String src, char start, char end) {

        int p1 = src.lastIndexOf(start);
        // The sum is zero only when lastIndexOf returned -1, meaning the start char is absent.
        if ((p1+1) == 0) {
            return null;
        }
        int p2 = src.indexOf(end, p1+1);
        // For "a(12)b", p1=1 and p2=4, so the substring is "12" and the result is 12. isDigits
        // rejects "()" (empty), as well as signs and decimals.
        if (p2 > 0) {
            String s = src.substring(p1 + 1, p2);
            if (org.apache.commons.lang3.math.NumberUtils.isDigits(s)) {
                return org.apache.commons.lang3.math.NumberUtils.toInt(s);
            }
        }
        return null;
    }

    /**
     * restrictToRange(15, 0, 10) gives 10 and restrictToRange(-3, 0, 10) gives 0. If min exceeds
     * max, max wins.
     */
    public static int restrictToRange(int num, int minInclusive, int maxInclusive) {
        return Math.min(Math.max(num, minInclusive), maxInclusive);
    }
}
