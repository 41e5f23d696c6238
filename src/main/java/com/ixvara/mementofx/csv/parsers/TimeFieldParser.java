/*
 * Reads a time of day by reusing DateFieldParser and overriding only the formatter it asks for, so
 * the saver passed in goes to that base class unchanged. The formatter is built from the options
 * pattern with an optional seconds section added.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.function.BiConsumer;

/**
 * Times of day in the options pattern; seconds are optional, e.g. "HH:mm" reads "09:30" and "09:30:15".
 */
public class TimeFieldParser extends DateFieldParser {
    public TimeFieldParser(BiConsumer<EntryField, TemporalAccessor> timeSaver) {
        super(timeSaver);
    }

    @Override
    protected DateTimeFormatter getFormatter(DateFieldFormatter.DateFieldFormatterOptions options) {
        // The bracketed part is an optional section: "HH:mm" becomes "HH:mm[:ss]", which reads
        // "09:30" and "09:30:15". The formatter is rebuilt on each call.
        return DateTimeFormatter.ofPattern(options.format + "[:ss]");
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new DateFieldFormatter(false, true);
    }
}
