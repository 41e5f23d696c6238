/*
 * Turns CSV text, script values and conversion values into a date and hands it to a saver callback
 * supplied by the caller, which decides how the field stores it. Text is read in one of three
 * ways: empty text clears the date, numeric text is taken as epoch milliseconds, and other text is
 * read through a pattern built from the options' format. Script dates and numeric conversion
 * values are routed into the epoch-millisecond path.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DateFieldParser implements IFieldParser<DateFieldFormatter.DateFieldFormatterOptions> {

    /**
     * Receives the field and the parsed temporal, or null to clear it. Numeric input arrives as a
     * LocalDateTime, while patterned text arrives as whatever the formatter's parse yields.
     */
    private BiConsumer<EntryField, TemporalAccessor> dateSaver;

    public DateFieldParser(BiConsumer<EntryField, TemporalAccessor> dateSaver){
        this.dateSaver = dateSaver;
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        // A script date is rewritten as its epoch-millisecond string so that parse takes the
        // numeric branch; a date at the epoch, for example, becomes "0".
        Date date = ScriptUtils.toDate(value);
        if(date != null) {
            parse(field, String.valueOf(date.getTime()), getDefaultParserOptions());
        }else{
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    @Override
    public void parse(EntryField field, String value, DateFieldFormatter.DateFieldFormatterOptions options) throws FieldParseException {
        try {
            if (StringUtils.isEmpty(value)) {
                dateSaver.accept(field, null);
            } else if (NumberUtils.isNumber(value)) {
                long mills = NumberUtils.createNumber(value).longValue();
                dateSaver.accept(field, LocalDateTime.ofInstant(Instant.ofEpochMilli(mills), ZoneId.systemDefault()));
            } else {
                // Null options fall back to the defaults, so the pattern always has a base format.
                dateSaver.accept(field, getFormatter(options != null ? options : getDefaultParserOptions()).parse(value));
            }
        } catch (Exception e) {
            throw new FieldParseException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void parseConversionValue(EntryField field, Pair<String, Object> value) throws FieldParseException {
        if(value.getValue() instanceof Number){
            dateSaver.accept(field, LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number) value.getValue()).longValue()), ZoneId.systemDefault()));
        }else {
            IFieldParser.super.parseConversionValue(field, value);
        }
    }

    protected DateTimeFormatter getFormatter(DateFieldFormatter.DateFieldFormatterOptions options) {
        // The optional sections let the base format be followed by " HH:mm" or "'T'HH:mm", each
        // with optional ":ss". This lets text with or without a time parse with the same
        // formatter.
        return DateTimeFormatter.ofPattern(options.format + "[ HH:mm]['T'HH:mm][:ss]");
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new DateFieldFormatter(true, false);
    }
}
