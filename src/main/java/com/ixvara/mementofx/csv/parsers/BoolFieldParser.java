/*
 * Stores a text value into a field's integer content as 1 when, after trimming, it is "true" in
 * any letter case or "1", and as 0 for anything else, including null.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

public class BoolFieldParser implements IFieldParser {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        field.getContent().setIntContent(value != null ?
                value.trim().equalsIgnoreCase("true") || value.trim().equals("1") ? 1 : 0
                : 0);
    }
}
