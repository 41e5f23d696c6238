/*
 * Exporter contract: format returns one field's cell text under options of type T, and the
 * inherited IFormatted defaults give the formatter, the default options and the options editor.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFormatted;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * Turns a field value into the text of one CSV cell.
 */
@FunctionalInterface
public interface IFieldExporter<T extends IFieldFormatter.IFieldFormatterOptions> extends IFormatted<T> {
    String format(EntryField field, T options);
}
