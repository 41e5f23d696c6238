/*
 * Gives access to a field by its number for any object that holds fields.
 */
package com.ixvara.mementofx.db.models;

/**
 * An object made of entry fields, such as an entry or an embedded object.
 */
public interface IEntryFieldsHost {
    EntryField getField(int number);
}
