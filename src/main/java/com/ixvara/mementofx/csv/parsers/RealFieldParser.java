/*
 * Reads a real number into the field's real content. parseDouble does the work and is also the
 * fallback of IntFieldParser, so its rules set what both parsers accept. Blank text stores null.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import org.apache.commons.lang3.StringUtils;

/**
 * Real numbers with a point or, when no point is present, a comma as the decimal separator.
 * Spaces (thousand groups) are ignored. Empty text clears the field.
 */
public class RealFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        field.getContent().setRealContent(StringUtils.isBlank(value) ? null : parseDouble(value.trim()));
    }

    /**
     * The comma becomes the decimal point only when no point is present: "1 234,5" reads as
     * 1234.5, but "1,234.5" keeps its comma and fails.
     */
    static double parseDouble(String value) throws FieldParseException {
        // Removes plain and no-break spaces anywhere in the text.
        String v = value.replace(" ", "").replace("\u00a0", "");
        if (!v.contains(".")) {
            v = v.replace(',', '.');
        }
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            // The message carries the text as given, not the cleaned form.
            throw new FieldParseException("Not a number: " + value, e);
        }
    }
}
