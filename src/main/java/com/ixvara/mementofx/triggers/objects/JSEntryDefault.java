/*
 * Gives scripts a view of an entry in the edit stage: they can read fields, write fields through
 * each controller's parser, and ask which edit mode opened the entry. init must supply both the
 * entry and the mode before use. set has no save step, so changes stay on the in-memory fields.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.stages.EditEntryStage;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JSEntryDefault extends JSEntryBase {
    /**
     * The three getters compare this with CREATE, COPY and PREFILL, so a null mode makes all three
     * false.
     */
    private EditEntryStage.EntryEditMode mode;

    protected Entry entry;

    @Override
    public String getClassName() {
        return "EntryDefault";
    }

    public void init(Entry entry, EditEntryStage.EntryEditMode mode) {
        this.entry = entry;
        this.mode = mode;
    }

    @JSFunction
    public Object field(String name) {
        EntryField field = fieldByName(entry, name);
        return field.getTemplate().getController().getJavaScriptValue(field, this);
    }

    @JSFunction
    public void set(String name, Object value) {

        // The strings "null" and "undefined" are turned into a real null before parsing.
        if ("null".equals(value) || "undefined".equals(value)) {
            value = null;
        }

        EntryField field = fieldByName(entry, name);
        try {
            // Parse failures come out as a script TypeError, unlike the Error that JSEntry.set
            // raises.
            IFieldParser<?> parser = ((IImportedField) field.getTemplate().getController()).getFieldParser();
            parser.parseJavaScript(field, value);
        } catch (IFieldParser.FieldParseException e) {
            throw ScriptRuntime.typeError("Can't set value '" + value + "' to field " + name);
        }
    }

    @JSGetter
    public boolean created() {
        return mode == EditEntryStage.EntryEditMode.CREATE;
    }

    @JSGetter
    public boolean duplicated() {
        return mode == EditEntryStage.EntryEditMode.COPY;
    }

    @JSGetter
    public boolean prefilled() {
        return mode == EditEntryStage.EntryEditMode.PREFILL;
    }
}
