/*
 * Lets scripts test entries against a filter given as JSON. init only stores the JSON. The first
 * call to test compiles it into a predicate, using the field templates of the entry being tested,
 * and that predicate is reused for later entries.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.auto.model.FilterBlock;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;

import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class JSEntryFilter extends ScriptableObject {
    private String filterJson;

    /**
     * Cached once built. If autoFilter returns null it stays null, so every test returns false and
     * the build is tried again on each call.
     */
    private Predicate<Entry> predicate;

    @Override
    public String getClassName() {
        return "JSEntryFilter";
    }

    public void init(String filterJson) {
        this.filterJson = filterJson;
    }

    @JSFunction
    public boolean test(JSEntry entry) {
        if (predicate == null) {
            // Templates are keyed by UUID so the filter can resolve its field references. They
            // come from whichever entry is tested first.
            LibraryFilter filter = LibraryFilter.autoFilter(new FilterBlock(filterJson),
                    entry.getEntry().getFields().stream().map(EntryField::getTemplate)
                            .collect(Collectors.toMap(FieldTemplate::getUuid, t -> t)));
            if (filter != null) {
                predicate = filter.createPredicate();
            }
        }
        return predicate != null && predicate.test(entry.getEntry());
    }
}
