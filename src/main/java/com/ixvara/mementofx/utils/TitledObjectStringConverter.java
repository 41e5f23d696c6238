/*
 * Lets JavaFX choice controls show any ITitledObject by its getTitle text, as ChoiceBoxes in the
 * widget editors do.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.utils.ITitledObject;

import javafx.util.StringConverter;

/**
 * Shows an object by its title; display only, so fromString gives null.
 */
public class TitledObjectStringConverter<T extends ITitledObject> extends StringConverter<T> {
    @Override
    public String toString(T object) {
        // A null object, such as an unset ChoiceBox value, shows as an empty string instead of
        // failing.
        return object != null ? object.getTitle() : "";
    }

    @Override
    public T fromString(String string) {
        return null;
    }
}
