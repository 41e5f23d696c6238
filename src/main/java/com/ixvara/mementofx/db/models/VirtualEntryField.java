/*
 * Turns SQL result columns into read-only entry fields. The field type comes from the column name
 * or the Java type of the value, and a value that fails to parse is logged and leaves the field's
 * default empty content. With a parent entry, the parent's field whose shadow column title matches
 * the key is reused.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.sql.ShadowDatabase;

import java.util.logging.Level;
import java.util.logging.Logger;

public class VirtualEntryField extends EntryField {
    private static final Logger log = Logger.getLogger(VirtualEntryField.class.getName());

    public VirtualEntryField(FieldTemplate template, FieldContent content) {
        super(template, content);
    }


    /**
     * Creates the template first so the controller can build default content, then parses the
     * value into it; on FieldParseException the field keeps the default content.
     */
    public static EntryField create(int index, String key, Object value) {
        VirtualFieldTemplate template = new VirtualFieldTemplate(key, index, getTypeByValue(key, value));
        VirtualEntryField instance = new VirtualEntryField(template, template.getController().createDefaultEmptyContent(template));

        try {
            template.getController().parseSQLValue(instance, value);
        } catch (IFieldParser.FieldParseException e) {
            log.log(Level.WARNING, "Can't parse value "+ value +" for key " + key, e);
        }
        return instance;
    }

    /**
     * The "id" column gives null, which SQLEntry.item filters out. A column matching a parent
     * field, ignoring case, returns the parent's own EntryField object rather than a new one.
     */
    public static EntryField create(int index, String key, Object value, Entry parentItem) {
        if ("id".equals(key)) {
            return null;
        }

        if (parentItem != null) {
            EntryField parentInstance = parentItem.getFields().stream()
                    .filter(f -> ShadowDatabase.getShadowColumnTitle(f.getTemplate())
                            .equalsIgnoreCase(key)).findFirst().orElse(null);
            if (parentInstance != null) {
              return parentInstance;
            }
        }
        return create(index, key, value);
    }

    /**
     * Column names are checked before value types, so created_time holding a Long becomes a
     * date-time field. Integer and Long become int fields, and Double and Float become real
     * fields. Anything else, including null, becomes a string field.
     */
    private static FieldControllerBase getTypeByValue(String key, Object value) {
        if ("created_time".equals(key) || "updated_time".equals(key)) {
            return new DateTimeFieldController();
        }

        if ("removed".equals(key)) {
            return new BooleanFieldController();
        }

        if (value instanceof Integer || value instanceof Long) {
            return new IntFieldController();
        }

        if (value instanceof Double || value instanceof Float) {
            return new RealFieldController();
        }
        return new StringFieldController();
    }
}
