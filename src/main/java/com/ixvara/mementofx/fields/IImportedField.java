/*
 * Hands out the parser that turns text into this type's value.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;

/**
 * A field type whose value can be parsed from text (CSV import, scripts, AI answers).
 */
public interface IImportedField {
    IFieldParser getFieldParser();
}
