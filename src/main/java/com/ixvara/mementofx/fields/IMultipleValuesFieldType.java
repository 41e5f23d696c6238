/*
 * Reads all values of one entry field as strings, in list order.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;

import java.util.List;

/**
 * A field type holding a list of values, each shown as a string.
 */
public interface IMultipleValuesFieldType {
    List<String> getStringValues(EntryField field);
}
