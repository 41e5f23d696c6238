/*
 * Turns an entry field into a Lucene field for the full-text index, using the field's string value
 * unless an implementation overrides getIndexValue.
 */
package com.ixvara.mementofx.search;

import com.ixvara.mementofx.db.models.EntryField;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;

/**
 * A field type whose values go into the full text index. The index field is named by the template
 * UUID, so a search can be limited to chosen fields.
 */
public interface IIndexField {

    default String getIndexValue(EntryField field) {
        return field.getStringValue();
    }

    default IndexableField getIndex(EntryField field) {
        String value = getIndexValue(field);
        // A null value is indexed as an empty string; TextField is tokenized, and Store.NO keeps
        // the value out of the stored fields, so it can be searched but not read back.
        return new TextField(field.getTemplate().getUuid(), value != null ? value : "", Field.Store.NO);
    }
}
