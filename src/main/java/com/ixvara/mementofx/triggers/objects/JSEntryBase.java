/*
 * Shared base of the script-side entry objects. It keeps the relation attributes source used by
 * entries reached through a link, and its field lookup turns a missing field name into a script
 * Error.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

/**
 * Common base of the entry objects scripts see. An entry reached through a link field may carry
 * the link's attributes, read with attr().
 */
public abstract class JSEntryBase extends ScriptableObject {
    protected RelationAttributesScriptSource attributesScriptSource;

    public void setAttributesScriptSource(RelationAttributesScriptSource attributesScriptSource) {
        this.attributesScriptSource = attributesScriptSource;
    }

    /**
     * The entry's field with that name. A missing field raises a script Error instead of
     * returning undefined.
     */
    protected static EntryField fieldByName(Entry entry, String name) {
        EntryField field = entry.getFieldByName(name);
        if (field == null) {
            // Thrown as a JS Error, so the script can catch it with try/catch. Script code never
            // sees null or undefined for a misspelled name.
            throw ScriptRuntime.constructError("Error", "Field '" + name + "' was not found");
        }
        return field;
    }
}
