/*
 * Breaks a millisecond duration into whole counts per time unit.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.units.TimeUnits;

import java.util.function.Predicate;

public class DateUtils {
    /**
     * Splits a duration in milliseconds over the accepted units, largest first, indexed by unit
     * ordinal. The smallest accepted unit takes the truncated rest; e.g. 90061000 ms over
     * DAY..SECOND gives 1 day, 1 hour, 1 minute, 1 second.
     */
    public static int[] splitDurationByUnits(long duration, Predicate<TimeUnits> accept) {
        TimeUnits[] units = TimeUnits.values();
        int[] result = new int[units.length];
        long rest = duration;
        // Walking from the last constant to the first takes the largest unit first, so the enum
        // must list units from small to large. An unaccepted unit keeps 0 and leaves its share to
        // the next accepted unit, so without DAY the hours can exceed 23.
        for (int i = units.length - 1; i >= 0; i--) {
            if (accept.test(units[i])) {
                result[i] = (int) (rest / units[i].getRoundValue());
                rest %= units[i].getRoundValue();
            }
        }
        return result;
    }
}
