/*
 * Adapts one editable value to the ControlsFX PropertySheet.Item contract. The value lives in a
 * SimpleObjectProperty whose change listener hands each new value to the saver, and the sheet
 * reads and writes that property through getValue, setValue and getObservableValue.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.resources.CommonStrings;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class FieldPropertyItem <T> implements org.controlsfx.control.PropertySheet.Item {

    private String name;
    private Class<T> type;
    private SimpleObjectProperty<T> value = new SimpleObjectProperty<>();
    private boolean editable = true;

    public FieldPropertyItem(String name, Class<T> type, T value, Consumer<T> saver) {
        this.name = name;
        this.type = type;
        this.value.set(value);
        // The listener is attached after the initial set, so constructing the item never calls the
        // saver.
        this.value.addListener((observable, oldValue, newValue) -> saver.accept(newValue));
    }

    public FieldPropertyItem<T> setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public static String extractKey(org.controlsfx.control.PropertySheet.Item item) {
        // Gives the untranslated key, for example required, or null for items of other classes.
        return item instanceof FieldPropertyItem ? ((FieldPropertyItem) item).name : null;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public String getName() {
        // The label is looked up as field.property plus the key, so the key hint resolves the
        // string field.property.hint; a null key gives an empty label.
        return name != null ? CommonStrings.getString("field.property."+name) : "";
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Object getValue() {
        return value.get();
    }

    @Override
    public void setValue(Object o) {
        value.set((T) o);
    }

    @Override
    public Optional<ObservableValue<? extends Object>> getObservableValue() {
        return Optional.of(value);
    }

    @Override
    public boolean isEditable() {
        return editable;
    }
}
