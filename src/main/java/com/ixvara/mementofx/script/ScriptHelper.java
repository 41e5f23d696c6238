/*
 * Evaluates the script-backed fields of entries. setCalcFields may first narrow the work to chosen
 * fields plus every script field they depend on, directly or through others. calc then runs each
 * field's evaluator on each entry in the templates' sort order. Evaluators are made lazily per
 * template UUID and cached in the helper for every later calc call.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the script fields (calculation, JavaScript, lookup) of entries. One evaluator is made
 * per field and reused for all entries of a call.
 */
public class ScriptHelper {
    private List<FieldTemplate> calcFields;
    private final Map<String, IScriptEvaluator> evaluators = new HashMap<>();

    /**
     * Limits the computed fields to the given ones and the script fields their scripts use,
     * in the library's field order.
     */
    public ScriptHelper setCalcFields(List<FieldTemplate> fields, Collection<FieldTemplate> allFields) {
        Set<FieldTemplate> needed = new LinkedHashSet<>(fields);
        // Repeats passes until one adds nothing, so indirect dependencies are found: if A's script
        // uses B and B's uses C, B is added when A is checked and C when B is, in the same pass or
        // the next.
        boolean added = true;
        while (added) {
            added = false;
            for (FieldTemplate t : allFields) {
                if (isScriptField(t) && !needed.contains(t) && needed.stream().anyMatch(
                        n -> ((ScriptFieldControllerBase) n.getController()).isPresentTemplateInScript(t.getTitle(), n))) {
                    needed.add(t);
                    added = true;
                }
            }
        }
        // Keeps only fields present in allFields, in FieldTemplate's natural order.
        calcFields = allFields.stream().filter(needed::contains).sorted().toList();
        return this;
    }

    private static boolean isScriptField(FieldTemplate t) {
        return t.getController() instanceof ScriptFieldControllerBase;
    }

    public void calc(Collection<Entry> entries) {
        entries.forEach(this::calc);
    }

    public void calc(Entry entry) {
        // Without setCalcFields, every script field of the entry is computed.
        List<FieldTemplate> fields = calcFields != null ? calcFields
                : entry.getFields().stream().map(EntryField::getTemplate).filter(ScriptHelper::isScriptField).sorted().toList();
        for (FieldTemplate t : fields) {
            // Templates the entry has no field for are skipped.
            if (entry.getField(t.getUuid()) != null) {
                // computeIfAbsent builds the evaluator on the first use of a template and reuses
                // it for all later entries and calls.
                evaluators.computeIfAbsent(t.getUuid(), k -> ((ScriptFieldControllerBase) t.getController()).createEvaluator(t))
                        .evaluate(entry);
            }
        }
    }

    /** One line per permission asked for: the libraries by title, file reading and writing, network. */
    public static String getScriptPermissionTitles(TriggersPermissions permissions) {
        List<String> lines = new ArrayList<>();
        // A libraries line is shown when all libraries are allowed or specific ones are listed;
        // the library titles are appended after a colon only when the titles map is not empty.
        if (permissions.isLibraries() || !permissions.getLibrariesIds().isEmpty()) {
            lines.add(CommonStrings.getString("trigger.permission.libraries") + (permissions.getLibrariesTitles().isEmpty() ? ""
                    : ": " + String.join(", ", permissions.getLibrariesTitles().values())));
        }
        if (permissions.isFileRead()) {
            lines.add(CommonStrings.getString("trigger.permission.files.read"));
        }
        if (permissions.isFileWrite()) {
            lines.add(CommonStrings.getString("trigger.permission.files.write"));
        }
        if (permissions.isNetwork()) {
            lines.add(CommonStrings.getString("trigger.permission.files.net"));
        }
        // Gives an empty string when no permission is asked for.
        return String.join("\n", lines);
    }
}
