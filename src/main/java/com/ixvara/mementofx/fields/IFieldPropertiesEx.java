/*
 * Builds an extra settings pane for a template, given the other fields being edited.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

/**
 * A field type with an extra pane of settings in the library editor. Panes may chain through
 * nextFieldPropertiesEx.
 */
public interface IFieldPropertiesEx {
    Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter);

    String getPropertiesExTitle();

    /**
     * Panes start collapsed unless this is overridden.
     */
    default boolean isExpandedExNode() {
        return false;
    }

    /**
     * Null ends the chain.
     */
    default IFieldPropertiesEx nextFieldPropertiesEx() {
        return null;
    }
}
