/*
 * Per template, stores whether in-list editing is on, and builds the inline editor node for one
 * entry's field value.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

/**
 * A field type that can be edited right in the entries list.
 */
public interface IFieldListEditable {
    boolean isEditInList(FieldTemplate template);

    void saveEditInList(FieldTemplate template, boolean value);

    Node createEditInList(Entry entry, EntryField field);
}
