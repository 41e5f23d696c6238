/*
 * Describes one source field and tests, through Class.isInstance, whether a field controller can
 * take its value; the id doubles as the shown title.
 */
package com.ixvara.droidbase.autofill;

import com.ixvara.droidbase.utils.ITitledObject;

import java.util.Arrays;

/**
 * A value an autofill source offers, with the field controller classes that can receive it. A
 * field made without classes (a key typed by the user) accepts any field.
 */
public class AutoFillSourceField implements ITitledObject {
    private final String id;
    private final Class<?>[] types;

    public AutoFillSourceField(String id, Class<?>... types) {
        this.id = id;
        this.types = types;
    }

    public String getId() {
        return id;
    }

    public boolean isAllowed(Object fieldController) {
        // A listed class or any subclass of it matches; with no classes, every controller is
        // allowed, even null.
        return types.length == 0 || Arrays.stream(types).anyMatch(t -> t.isInstance(fieldController));
    }

    @Override
    public String getTitle() {
        return id;
    }
}
