/*
 * Edits a property by choosing from a given list in a combo box. The generic constructor makes the
 * value, saver, items and converter agree on one type. The fields are then kept raw as Object, so
 * one editor class serves every type. The combo box's value property is what the sheet reads.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * A property chosen from a fixed list, shown through the given converter. The class is not
 * generic, its constructor is: callers create it raw and still get typed savers.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SingleChoiceFieldPropertyItem extends FieldPropertyItem<Object> implements IPropertyEditorCreater {

    /**
     * Stands for "nothing chosen" in lists of titled objects.
     */
    public static final ITitledObject noneItem = () -> CommonStrings.getString("none");

    // The caller's own list, used as the combo box items.
    private final ObservableList<Object> items;
    private final StringConverter<Object> converter;

    public <T> SingleChoiceFieldPropertyItem(String name, Class<? super T> type, T value, Consumer<? super T> saver,
                                             ObservableList<? extends T> items, StringConverter<? super T> converter) {
        // The raw casts drop the type argument, which the constructor signature has already
        // checked.
        super(name, (Class) type, value, (Consumer) saver);
        this.items = (ObservableList<Object>) items;
        this.converter = (StringConverter<Object>) converter;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        // The items are not copied, so changes to the list show in an open combo box.
        ComboBox<Object> comboBox = new ComboBox<>(items);
        comboBox.setConverter(converter);
        comboBox.setMaxWidth(Double.MAX_VALUE);
        return new AbstractPropertyEditor<Object, ComboBox<Object>>(this, comboBox) {
            @Override
            protected ObservableValue<Object> getObservableValue() {
                return getEditor().valueProperty();
            }

            @Override
            public void setValue(Object value) {
                getEditor().setValue(value);
            }
        };
    }
}
