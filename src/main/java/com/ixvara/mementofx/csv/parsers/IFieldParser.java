/*
 * Declares the contract that every field parser fulfils: write a text value into an EntryField
 * using typed formatter options. Default routes for script values, comma-separated arrays and
 * conversion pairs all end in parse. Implementations override the script and conversion hooks when
 * they can use richer objects than text.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFormatted;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.mozilla.javascript.Context;

public interface IFieldParser<T extends IFieldFormatter.IFieldFormatterOptions> extends IFormatted<T> {

    /**
     * Checked error thrown when a value can't be turned into field content; implementations wrap
     * lower-level exceptions in it.
     */
    class FieldParseException extends Exception {
        public FieldParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public FieldParseException(Throwable cause) {
            super(cause);
        }

        public FieldParseException(String message) {
            super(message);
        }
    }

    void parse(EntryField field, String value, T options) throws FieldParseException;

    default void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        // By default, a script value is converted with Rhino's string conversion, with null
        // staying null, and then parsed with the default options.
        parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
    }

    default String javaScriptObjectToString(Object value) {
        return value != null ? Context.toString(value) : null;
    }

    default List<EntryField> parseArray(FieldTemplate template, String values, T options) {
        // split on commas that are not inside double quotes
        return Stream.of(values.trim().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)"))
                        .map(v -> {
                            EntryField attr = EntryField.createDefault(template);
                            // Empty pieces and pieces that fail to parse still yield a default
                            // field, so the result holds one field per piece.
                            if(StringUtils.isNotEmpty(v)) {
                                try {
                                    parse(attr, v, options);
                                }catch (FieldParseException ignore){
                                }
                            }
                            return attr;
                        }).collect(Collectors.toList());
    }

    default void parseConversionValue(EntryField field, Pair<String, Object> value) throws FieldParseException {
        // Default conversion parses the pair's key text and ignores its value object.
        parse(field, value.getKey(), getDefaultParserOptions());
    }

}
