/*
 * Script scope for actions started on a set of entries, exposing them as selectedEntries() in
 * JavaScript.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.objects.JSEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mozilla.javascript.ScriptableObject;

/**
 * Scope of action scripts: besides the trigger globals, selectedEntries() gives the entries the
 * action was started on, and entry() is the first of them.
 */
public class ActionScriptScope extends TriggerScriptScope {
    private List<Entry> selectedEntries = new ArrayList<>();

    public ActionScriptScope(LocalLibrary library) {
        super(library);
    }

    public void setSelectedEntries(Collection<Entry> entries) {
        // The entries are copied, so later changes to the caller's collection don't reach the
        // script; an empty selection leaves the current entry as it is.
        selectedEntries = new ArrayList<>(entries);
        if (!selectedEntries.isEmpty()) {
            setEntry(selectedEntries.get(0));
        }
    }

    @Override
    protected void initObjects() {
        super.initObjects();
        // Registers selectedEntries as a script function bound to the method below; DONTENUM hides
        // it from property enumeration.
        defineFunctionProperties(new String[]{"selectedEntries"}, ActionScriptScope.class, ScriptableObject.DONTENUM);
    }

    public ScriptableList selectedEntries() {
        // Each call wraps the entries in new JSEntry objects tied to this scope.
        return new ScriptableList(this, selectedEntries.stream().map(e -> (Object) JSEntry.create(e, this)).toList());
    }
}
