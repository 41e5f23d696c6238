/*
 * Reuses the seconds-to-date function but formats the instant as a default-style date followed by
 * a short-style time.
 */
package com.ixvara.mementofx.calc.functions;

import java.text.DateFormat;

/**
 * secToDateTime(seconds): date and time as text.
 */
public class SecToDateTimeFunction extends SecToDateFunction {
    @Override
    public String getName() {
        return "secToDateTime";
    }

    @Override
    protected DateFormat getFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.SHORT);
    }
}
