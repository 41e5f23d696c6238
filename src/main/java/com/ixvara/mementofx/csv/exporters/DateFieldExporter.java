/*
 * Formats a date or time value, read from the entry field by a caller-supplied getter, into one
 * CSV cell using the pattern in DateFieldFormatterOptions. The withTime flag only decides whether
 * getFieldFormatter offers a pattern with or without a time part.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.function.Function;

/**
 * Writes the value given by the getter in the pattern of the options.
 */
public class DateFieldExporter<V extends TemporalAccessor> implements IFieldExporter<DateFieldFormatter.DateFieldFormatterOptions> {
    private final boolean withTime;
    private final Function<EntryField, V> valueGetter;

    public DateFieldExporter(boolean withTime, Function<EntryField, V> valueGetter) {
        this.withTime = withTime;
        this.valueGetter = valueGetter;
    }

    @Override
    public String format(EntryField field, DateFieldFormatter.DateFieldFormatterOptions options) {
        V value = valueGetter.apply(field);
        if (value == null) {
            // A field with no value gives a null cell rather than an empty string.
            return null;
        }
        // Null options (as from the shadow SQL copy) fall back to the default pattern.
        DateFieldFormatter.DateFieldFormatterOptions o = options != null ? options : getDefaultParserOptions();
        // DateTimeFormatter throws when the pattern asks for a part the value lacks, such as HH
        // applied to a LocalDate.
        return DateTimeFormatter.ofPattern(o.format).format(value);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new DateFieldFormatter(true, withTime);
    }
}
