/*
 * Reads an entry value as a number and gives the format used to show such numbers for a template.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.text.Format;

/**
 * A field type whose value reads as a number, or null when empty.
 */
public interface IFieldDoubleValue {
    Double getDoubleValue(EntryField field);

    Format getDoubleValueTextFormat(FieldTemplate template);
}
