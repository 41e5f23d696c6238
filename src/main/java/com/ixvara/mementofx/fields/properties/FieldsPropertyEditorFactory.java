/*
 * Picks the editor for each property sheet item: items that build their own editor get it, and all
 * others fall back to the ControlsFX default.
 */
package com.ixvara.mementofx.fields.properties;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Items that build their own editor get it; the others get the ControlsFX default editor.
 */
public class FieldsPropertyEditorFactory extends DefaultPropertyEditorFactory {
    @Override
    public PropertyEditor<?> call(PropertySheet.Item item) {
        // Checked first, so such items are never given a default editor.
        if (item instanceof IPropertyEditorCreater) {
            return ((IPropertyEditorCreater) item).createEditor();
        }
        return super.call(item);
    }
}
