/*
 * Exports any field type as the raw string value from its template's controller. It has no
 * formatter, so the options argument is never read.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * Exports the raw string value of the field, the form its parser reads back.
 */
public class DefaultFieldExporter implements IFieldExporter<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {
        return field.getTemplate().getController().getRawStringValue(field);
    }
}
