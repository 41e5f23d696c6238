/*
 * Gives scripts the reverse of a link field: for one entry, the entries of another library whose
 * named link field points at it. The library is found by title and the field is checked to be a
 * link field; then every entry is loaded and tested, and each match passes through the caller's
 * wrapper into a script list.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.Collection;
import java.util.function.Function;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Finds the entries of another library whose link field points at one entry (the reverse of a
 * link), and wraps each for scripts.
 */
public class LinksFromFinder {
    private final Entry entry;
    private final Scriptable scope;
    private final Function<Entry, Object> wrapper;

    public LinksFromFinder(Entry entry, Scriptable scope, Function<Entry, Object> wrapper) {
        this.entry = entry;
        this.scope = scope;
        this.wrapper = wrapper;
    }

    public Object linksFrom(String libName, String fieldName) {
        // Only enabled libraries are searched, and the first one with a matching title is used;
        // both lookup failures are thrown as JavaScript errors built by ScriptRuntime.
        LocalLibrary library = Database.DB.listEnabledLibraries().stream()
                .filter(l -> l.getTitle().equals(libName)).findFirst()
                .orElseThrow(() -> ScriptRuntime.constructError("Error", "Library '" + libName + "' was not found"));
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        if (fields.stream().noneMatch(t -> t.getTitle().equals(fieldName) && t.getController() instanceof LinkToEntryFieldController)) {
            throw ScriptRuntime.constructError("Error", "Link field '" + fieldName + "' was not found in " + libName);
        }
        // Only entries with status 0 are loaded, in the order the entries map yields them.
        return new ScriptableList(scope, Database.DB.entries(library.getUuid()).values().stream()
                .filter(m -> m.getStatus() == 0)
                .map(m -> Entry.create(m, fields, library.getUuid()))
                .filter(e -> {
                    EntryField f = e.getFieldByName(fieldName);
                    return f != null && LinkToEntryFieldController.isHaveLink(f, entry.getUUID());
                })
                .map(wrapper).toList());
    }
}
