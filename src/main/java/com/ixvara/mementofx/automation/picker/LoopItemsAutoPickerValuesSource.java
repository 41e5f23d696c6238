/*
 * Offers the choices for what a loop block iterates over, as script expressions grouped into
 * folders, and turns a chosen expression back into a readable label. buildValues fills an
 * AutoBlockValuesBuilder with the current library's entries, its multi-value fields under a
 * current entry folder, then one folder for each other library. format reverses this by matching
 * libById(...) or fieldById(...) in the expression, decoding the Base64 id and looking up the
 * library or field title, with "{404}" when the id no longer resolves.
 */
package com.ixvara.mementofx.automation.picker;

import com.google.api.client.util.Base64;
import com.ixvara.auto.model.LoopBlock;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IMultipleValuesFieldType;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.resources.CommonStrings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Source of values for each loops
 */
public class LoopItemsAutoPickerValuesSource implements AutoBlockValueField.IAutoBlockValuesSource, AutoBlockValueField.IAutoBlockValuesFormatter {
    /**
     * The current library: its fields feed the current entry folder, and it is kept out of the
     * per-library folders.
     */
    private final String libraryId;
    /**
     * Together with moment, decides whether selectedEntries() is offered.
     */
    private final TriggerEvents event;
    private final TriggerMoments moment;


    public LoopItemsAutoPickerValuesSource(String libraryId, TriggerEvents event, TriggerMoments moment) {
        this.libraryId = libraryId;
        this.event = event;
        this.moment = moment;
    }


    @Override
    public List<AutoBlockValueField.AutoBlockValueItem> buildValues() {
        AutoBlockValuesBuilder builder = new AutoBlockValuesBuilder();
        AutoBlockValueField.AutoBlockValueItem currentFolder = builder.folder(CommonStrings.getString("current_library"));
        // Items of the current library carry the plain "entry" extra, while items of other
        // libraries carry LoopBlock.eachClass with their own library id.
        builder.value(currentFolder, CommonStrings.getString("tab.entries"), "lib().entries()").setExtra("entry");
        // Selected entries exist only when an action runs from the bulk-actions context.
        if (event == TriggerEvents.ACTION && moment == TriggerMoments.BULK_ACTIONS_CONTEXT) {
            builder.value(currentFolder, CommonStrings.getString("selected_entries"), "selectedEntries()").setExtra("entry");
        }

        buildArrayFields(libraryId, currentFolder, builder);

        // Seeding the set with the current library stops it from getting a folder of its own; a
        // library in both lists below is added only by the first call, so it keeps its linked
        // entries item.
        final Set<String> processedLibrariesIds = new HashSet<>();
        processedLibrariesIds.add(libraryId);
        buildValues(builder, ModelUtils.allMasterLibraries(libraryId).toList(), processedLibrariesIds, true);
        buildValues(builder, Database.DB.listEnabledLibraries(), processedLibrariesIds, false);

        return builder.buildValues();
    }

    private void buildArrayFields(String libraryId, AutoBlockValueField.AutoBlockValueItem libraryFolder, AutoBlockValuesBuilder builder) {
        // Only fields whose controller implements IMultipleValuesFieldType hold several values and
        // can be looped over.
        List<FieldTemplate> arrayFields = ModelUtils.getFields(libraryId).stream().filter(t -> t.getController() instanceof IMultipleValuesFieldType)
                .toList();
        // Skipped when no such field exists, so no empty current entry folder is created.
        if (!arrayFields.isEmpty()) {
            AutoBlockValueField.AutoBlockValueItem currentEntry = builder.folder(libraryFolder, CommonStrings.getString("current_entry"));
            arrayFields.forEach(t -> {
                // Link fields are tagged with the linked library's id so the loop knows the class
                // of its items; other fields get "auto".
                builder.value(currentEntry, t.getTitle(), "entry().fieldById('" + t.getUuidBase64() + "')")
                        .setExtra(t.getController() instanceof LinkToEntryFieldController ? LoopBlock.eachClass("entry", LinkToEntryFieldController.getSlaveLibraryUUID64(t)) : "auto");
            });
        }
    }

    /**
     * Adds an entries item for each library not yet in processedLibrariesIds, plus a
     * linksTo(entry()) item when isHaveLinksFrom is set, and records each id so later calls skip
     * it.
     */
    private void buildValues(AutoBlockValuesBuilder builder, List<LocalLibrary> libraries, Set<String> processedLibrariesIds, boolean isHaveLinksFrom) {
        libraries.stream().filter(l -> !processedLibrariesIds.contains(l.getUuid()))
                .forEach(l -> {
                    AutoBlockValueField.AutoBlockValueItem libFolder = builder.folder(l.getTitle());
                    builder.value(libFolder, CommonStrings.getString("tab.entries"), "libById('" + l.getUuidBase64() + "').entries()")
                            .setExtra(LoopBlock.eachClass("entry", l.getUuidBase64()));
                    if (isHaveLinksFrom) {
                        builder.value(libFolder, CommonStrings.getString("linked_entries"), "libById('" + l.getUuidBase64() + "').linksTo(entry())")
                                .setExtra(LoopBlock.eachClass("entry", l.getUuidBase64()));
                    }
                    processedLibrariesIds.add(l.getUuid());
                });
    }

    /**
     * Group 1 captures the text between the quotes, e.g. "abc" from fieldById('abc').
     */
    private static final Pattern fieldByIdPattern = Pattern.compile("fieldById\\('([^']*)'\\)");
    private static final Pattern libByIdPattern = Pattern.compile("libById\\('([^']*)'\\)");

    @Override
    public String format(String value) {
        // Checked first, because both the entries and the linked entries items of other libraries
        // contain libById(...); the id is Base64 and is decoded to the library uuid used as the
        // lookup key.
        Matcher libIdsMatcher = libByIdPattern.matcher(value);
        String libId = libIdsMatcher.find()? new String(Base64.decodeBase64(libIdsMatcher.group(1))) : null;
        if (libId != null) {
            LocalLibrary lib = Database.DB.libraries().get(libId);
            String libTitle = lib != null ? lib.getTitle() : "{404}";
            // The linksTo(entry()) suffix is all that tells the linked entries item from the plain
            // one.
            return value.contains("linksTo(entry())") ?
                    String.format(CommonStrings.getString("auto_rule_run_each_items_linked_entries_from"), libTitle) :
                    String.format(CommonStrings.getString("auto_rule_run_each_items_entries_from"), libTitle);
        }

        // selectedEntries() has no branch of its own and falls through to be returned as it is.
        if (value.contains("lib().entries()")) {
            return CommonStrings.getString("tab.entries");
        }

        if (value.contains("entry().fieldById(")) {
            Matcher fieldIdMatcher = fieldByIdPattern.matcher(value);
            String fieldId = fieldIdMatcher.find() ? new String(Base64.decodeBase64(fieldIdMatcher.group(1))) : null;
            if (fieldId != null) {
                // Fields are looked up only in this source's library, matching the decoded uuid.
                return ModelUtils.getFields(libraryId).stream().filter(t -> t.getUuid().equals(fieldId))
                        .map(FieldTemplate::getTitle).findFirst().orElse("{404}");
            }
        }

        // Any expression that matches none of the forms above is shown unchanged.
        return value;
    }
}
