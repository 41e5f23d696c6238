/*
 * Stores a whole number in the field's integer content, first by strict integer parsing and, when
 * that fails, by the shared real-number parser rounded to the nearest whole. Blank text takes the
 * early return.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import org.apache.commons.lang3.StringUtils;

/**
 * Whole numbers; a value with a fraction is rounded, e.g. "2.5" gives 3. Empty text clears the field.
 */
public class IntFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        if (StringUtils.isBlank(value)) {
            field.getContent().setIntContent(null);
            return;
        }
        String v = value.trim();
        try {
            field.getContent().setIntContent(Integer.parseInt(v));
        } catch (NumberFormatException e) {
            // The fallback accepts a comma decimal and spaces, so "1 234,6" reads as 1234.6 and is
            // stored as 1235; text that is not a number raises FieldParseException from
            // parseDouble.
            field.getContent().setIntContent((int) Math.round(RealFieldParser.parseDouble(v)));
        }
    }
}
