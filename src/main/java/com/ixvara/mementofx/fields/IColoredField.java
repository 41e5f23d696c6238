/*
 * Lets code read a display color from one entry value.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;

/**
 * A field type whose value gives a color (ARGB int), or null when it has none.
 */
public interface IColoredField {
    Integer getColor(EntryField field);
}
