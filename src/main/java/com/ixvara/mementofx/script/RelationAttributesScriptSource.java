/*
 * Gives scripts read and write access to the attribute fields of one link, looked up by field
 * title. get and set both ask the AttributeSource for the entry's field list and pick the field by
 * title. get lets the field's controller convert the value for the script. set lets the field's
 * parser take the script value, stores the changed list back in the source's attributesMap and
 * hands the field to the saver. isSupportSet tells callers whether set may be used.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.AttributeSource;
import com.ixvara.mementofx.fields.IImportedField;

import java.util.List;
import java.util.function.BiConsumer;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * The attributes of one link (values kept on the link, not on the entries), for attr() and
 * setAttr() of a linked entry in scripts. Without a saver the attributes are read-only.
 */
public class RelationAttributesScriptSource {
    private final AttributeSource source;
    private final BiConsumer<EntryField, Object> saver;

    public RelationAttributesScriptSource(AttributeSource source, BiConsumer<EntryField, Object> saver) {
        this.source = source;
        this.saver = saver;
    }

    public boolean isSupportSet() {
        return saver != null;
    }

    /**
     * Matches the template title exactly and takes the first match, so of two attributes with the
     * same title only the first is reachable; a missing name becomes a JavaScript Error in the
     * running script.
     */
    private EntryField find(String name, List<EntryField> fields) {
        return fields.stream().filter(f -> f.getTemplate().getTitle().equals(name)).findFirst()
                .orElseThrow(() -> ScriptRuntime.constructError("Error", "Attribute '" + name + "' was not found"));
    }

    public Object get(Scriptable scope, Entry entry, String name) {
        EntryField field = find(name, source.call(entry));
        return field.getTemplate().getController().getJavaScriptValue(field, scope);
    }

    public void set(Scriptable scope, Entry entry, String name, Object value) {
        List<EntryField> fields = source.call(entry);
        EntryField field = find(name, fields);
        // Only fields whose controller is an IImportedField have a parser that can take a script
        // value, so every other field type is read-only here.
        if (!(field.getTemplate().getController() instanceof IImportedField imported)) {
            throw ScriptRuntime.constructError("Error", "Attribute '" + name + "' can't be set");
        }
        try {
            imported.getFieldParser().parseJavaScript(field, value);
        } catch (IFieldParser.FieldParseException e) {
            // A value the parser rejects surfaces as a JavaScript Error naming both the value and
            // the attribute.
            throw ScriptRuntime.constructError("Error", "Cannot set value '" + value + "' for attribute " + name);
        }
        source.attributesMap.put(entry, fields);
        saver.accept(field, source);
    }
}
