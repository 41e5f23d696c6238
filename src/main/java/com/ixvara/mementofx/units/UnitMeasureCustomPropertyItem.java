/*
 * Property sheet item for the custom unit text. Its editor is a text field that edits the item's
 * value and is disabled whenever the given flag is false.
 */
package com.ixvara.mementofx.units;

import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.fields.properties.IPropertyEditorCreater;

import java.util.function.Consumer;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Free text unit of a number field, shown only while the custom unit is chosen.
 */
public class UnitMeasureCustomPropertyItem extends FieldPropertyItem<String> implements IPropertyEditorCreater {

    /**
     * The flag is only read through a binding, so the editor follows later changes to it.
     */
    private final ObservableBooleanValue visible;

    public UnitMeasureCustomPropertyItem(String value, ObservableBooleanValue visible, Consumer<String> saver) {
        super("customUnit", String.class, value, saver);
        this.visible = visible;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        // Each call builds a new field seeded from the current value. The ControlsFX editor
        // listens to the text property, so every keystroke sets the item's value.
        TextField textField = new TextField((String) getValue());
        textField.disableProperty().bind(javafx.beans.binding.Bindings.not(visible));
        return new AbstractPropertyEditor<String, TextField>(this, textField) {
            @Override
            protected ObservableValue<String> getObservableValue() {
                return getEditor().textProperty();
            }

            @Override
            public void setValue(String value) {
                getEditor().setText(value);
            }
        };
    }
}
