/*
 * Property sheet item that edits a string in a CustomTextField with a caller-supplied node at its
 * right side. The editor reads and writes the field's text property directly. The field itself
 * comes from the base item and is saved through the given consumer.
 */
package com.ixvara.mementofx.fields.properties;

import atlantafx.base.controls.CustomTextField;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class CustomTextPropertyItem extends FieldPropertyItem<String> implements IPropertyEditorCreater {

    private final Supplier<Node> rightNodeBuilder;

    public CustomTextPropertyItem(String name, String value, Consumer<String> saver, Supplier<Node> rightNodeBuilder) {
        super(name, String.class, value, saver);
        this.rightNodeBuilder = rightNodeBuilder;
    }

    private CustomTextField createEditorNode(){
        CustomTextField customTextField = new CustomTextField();
        // The builder is called again for each editor. Each editor therefore gets its own node,
        // which JavaFX needs because a node can have only one parent.
        customTextField.setRight(rightNodeBuilder.get());
        return customTextField;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<String, CustomTextField>(this, createEditorNode()) {
            @Override
            public void setValue(String newValue) {
                getEditor().textProperty().set(newValue);
            }

            @Override
            protected ObservableValue<String> getObservableValue() {
                return getEditor().textProperty();
            }
        };
    }



}
