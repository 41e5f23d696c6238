/*
 * Exports LocalTime values; its formatter is time-only, so the default pattern is "HH:mm" and not
 * one with a date part.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.LocalTime;
import java.util.function.Function;

public class TimeFieldExporter extends DateFieldExporter<LocalTime> {
    public TimeFieldExporter(Function<EntryField, LocalTime> valueGetter) {
        super(false, valueGetter);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new DateFieldFormatter(false, true);
    }
}
