/*
 * Base of per-column report settings that round-trip through JSON: toJson records the concrete
 * class name, and fromJson recreates that class and lets each level read back its own keys.
 */
package com.ixvara.mementofx.reports.styles;

import java.util.ArrayList;
import java.util.List;

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

/**
 * Settings of one table report column, kept per field and stored as JSON with their class name.
 */
public abstract class ColumnPropertiesBase {

    public JSONObject toJson() {
        return new JSONObject().put("class", getClass().getName());
    }

    protected void parseJson(JSONObject json) {
    }

    public static ColumnPropertiesBase fromJson(JSONObject json) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        try {
            // The stored class must have a no-argument constructor; any reflective failure, such
            // as an unknown class, is rethrown as InstantiationException carrying the cause's
            // text.
            ColumnPropertiesBase properties = (ColumnPropertiesBase) Class.forName(json.getString("class")).getDeclaredConstructor().newInstance();
            properties.parseJson(json);
            return properties;
        } catch (ReflectiveOperationException e) {
            throw new InstantiationException(e.toString());
        }
    }

    public List<PropertySheet.Item> createPropertySheetItems() {
        return new ArrayList<>();
    }
}
