/*
 * Reuses the seconds-to-date function, formatting only the time of day in the default locale's
 * short style.
 */
package com.ixvara.mementofx.calc.functions;

import java.text.DateFormat;

/**
 * secToTime(seconds): the time of day as text.
 */
public class SecToTimeFunction extends SecToDateFunction {
    @Override
    public String getName() {
        return "secToTime";
    }

    @Override
    protected DateFormat getFormat() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }
}
