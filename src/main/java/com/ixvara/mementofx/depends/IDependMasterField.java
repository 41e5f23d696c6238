/*
 * Lets a field type act as a master by listing its possible values and reporting the codes it
 * currently holds, read either from an open editor or from a saved entry field.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;

/**
 * A field type other fields can depend on. Values are DependValue codes.
 */
public interface IDependMasterField {
    List<DependValue> getDependMasterValues(FieldTemplate template);

    /**
     * Codes of the values chosen in an open editor of the field.
     */
    Set<String> getEditDependMasterValues(Node editView, FieldTemplate template);

    Set<String> getViewDependMasterValues(EntryField field);
}
