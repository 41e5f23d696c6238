/*
 * Supplies property editors with the field list being edited, its library, and whether those are
 * library fields.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.List;

/**
 * Gives field property editors the fields being edited together with the one they configure.
 */
public interface ILibraryFieldsGetter {
    List<FieldTemplate> getFields();

    LocalLibrary getLibrary();

    boolean isLibraryFields();
}
