/*
 * Marks items that supply their own editor; FieldsPropertyEditorFactory calls createEditor for
 * them.
 */
package com.ixvara.mementofx.fields.properties;

import org.controlsfx.property.editor.PropertyEditor;

/**
 * A property sheet item that builds its own editor (see FieldsPropertyEditorFactory).
 */
public interface IPropertyEditorCreater {
    PropertyEditor<?> createEditor();
}
