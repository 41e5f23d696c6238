/*
 * Tracks the link changes made in one link field of an entry under edit and runs the library's
 * link and unlink triggers for them. add and deleted keep the two lists net of each other. trigger
 * runs them once before save, where any refusing script marks the save canceled, and once after
 * save, asynchronously, after which the lists are cleared.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.AttributeSource;
import com.ixvara.mementofx.utils.LibraryHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects the entries linked and unlinked in one link field while an entry is edited, and runs
 * the library's LINK_ENTRY and UNLINK_ENTRY triggers for them when the entry is saved: entry() is
 * the edited entry, linkedEntry() the linked one. A before-save trigger may cancel the save.
 */
public class RelationTriggersHelper {
    private final FieldTemplate template;
    private final List<Entry> added = new ArrayList<>();
    private final List<Entry> removed = new ArrayList<>();
    private boolean canceled;

    public RelationTriggersHelper(FieldTemplate template) {
        this.template = template;
    }

    public void add(Collection<? extends Entry> entries) {
        for (Entry e : entries) {
            // Re-adding an entry that was just unlinked cancels the unlink instead of recording a
            // link, and an entry already pending is not added twice.
            if (!removed.remove(e) && !added.contains(e)) {
                added.add(e);
            }
        }
    }

    public void deleted(Collection<? extends Entry> entries, AttributeSource attributeSource) {
        for (Entry e : entries) {
            // Unlinking an entry that was only added in this edit simply drops it from the added
            // list; its attribute values are removed either way.
            if (!added.remove(e)) {
                removed.add(e);
            }
            if (attributeSource != null) {
                attributeSource.attributesMap.remove(e);
            }
        }
    }

    public void trigger(Entry master, TriggerMoments moment, AttributeSource attributeSource) {
        LocalLibrary library = LibraryHelper.getLocalLibrary(template);
        // Reset so a cancel from an earlier save attempt doesn't carry over.
        canceled = false;
        boolean before = moment == TriggerMoments.BEFORE_SAVE;
        run(library, TriggerEvents.LINK_ENTRY, moment, master, added, before);
        run(library, TriggerEvents.UNLINK_ENTRY, moment, master, removed, before);
        // The lists are kept after the before-save run, so the after-save run fires for the same
        // entries.
        if (!before) {
            added.clear();
            removed.clear();
        }
    }

    private void run(LocalLibrary library, TriggerEvents event, TriggerMoments moment, Entry master, List<Entry> entries, boolean before) {
        // Iterating over a copy keeps the loop intact if the lists change while triggers run.
        for (Entry e : new ArrayList<>(entries)) {
            TriggerScriptScope scope = new TriggerScriptScope(library).setEntry(master, !before).setLinkedEntry(e);
            if (before) {
                // One refusing trigger is enough to cancel the save, but the remaining entries'
                // triggers still run.
                if (!TriggersManager.INSTANCE.event(event, moment, scope)) {
                    canceled = true;
                }
            } else {
                TriggersManager.INSTANCE.eventAsync(event, moment, scope);
            }
        }
    }

    public boolean isCanceled() {
        return canceled;
    }
}
