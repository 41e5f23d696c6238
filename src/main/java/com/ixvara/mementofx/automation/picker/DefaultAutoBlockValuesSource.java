/*
 * Builds the full tree of values offered in expression pickers. Context variables come first, then
 * the current and previous entry when an entry is in context, then the first and last entries of
 * the current library. Each entry folder lists the fields allowed in expressions plus six meta
 * variables with a matching prefix.
 */
package com.ixvara.mementofx.automation.picker;

import com.ixvara.auto.model.AutoVariable;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Stream;

public class DefaultAutoBlockValuesSource extends ContextAutoBlockValuesSource {
    public DefaultAutoBlockValuesSource(AutoBlockContext blockContext) {
        super(blockContext);
    }

    @Override
    public List<AutoBlockValueField.AutoBlockValueItem> buildValues() {
        var builder = new AutoBlockValuesBuilder();

        for (AutoVariable variable : contextVariables) {
            if (variable.isEntry()) {
                // An entry variable with extra set points at another library, given as a base64
                // id. Without extra it uses the rule's library.
                var libId = variable.extra == null ? libraryId : TextUtils.decodeBase64(variable.extra);
                var varEntry = builder.folder(variable.getDisplayName()).setExpand(variable.isExpand());
                // The variable's name becomes the prefix of each field expression.
                templatesStream(libId).forEach(t -> builder.field(varEntry, t, variable.name));
            } else {
                builder.variable(variable.getDisplayName(), variable.name);
            }
        }

        if (currentEntry) {
            // The previous-entry folder is nested inside the current-entry folder.
            var currentEntry = builder.folder(CommonStrings.getString("current_entry"));
            templatesStream(libraryId).forEach(t -> builder.field(currentEntry, t));
            // The current entry uses an empty prefix, so its meta names are bare, such as
            // "_created". The other folders use "_prev.", "_first." and "_last.", while their
            // fields get the prefix without the dot.
            addEntryMetaVariables(builder, "", currentEntry);

            var prevEntry = builder.folder(currentEntry, CommonStrings.getString("previous_entry"));
            templatesStream(libraryId).forEach(t -> builder.field(prevEntry, t, "_prev"));
            addEntryMetaVariables(builder, "_prev.", prevEntry);
        }

        // The current-library folder is added even outside an entry context.
        var currentLibrary = builder.folder(CommonStrings.getString("current_library"));

        var firstEntry = builder.folder(currentLibrary, CommonStrings.getString("first_entry"));
        templatesStream(libraryId).forEach(t -> builder.field(firstEntry, t, "_first"));
        addEntryMetaVariables(builder, "_first.", firstEntry);

        var lastEntry = builder.folder(currentLibrary, CommonStrings.getString("last_entry"));
        templatesStream(libraryId).forEach(t -> builder.field(lastEntry, t, "_last"));
        addEntryMetaVariables(builder, "_last.", lastEntry);

        return builder.buildValues();
    }

    private void addEntryMetaVariables(AutoBlockValuesBuilder builder, String prefix, AutoBlockValueField.AutoBlockValueItem folder) {
        builder.variable(folder, prefix + "_created");
        builder.variable(folder, prefix + "_modified");
        builder.variable(folder, prefix + "_author");
        builder.variable(folder, prefix + "_id");
        builder.variable(folder, prefix + "_title");
        builder.variable(folder, prefix + "_description");
    }

    /**
     * Keeps only fields whose controller allows expression use, ordered by FieldTemplate's natural
     * ordering.
     */
    private Stream<FieldTemplate> templatesStream(String libraryId) {
        return ModelUtils.getFields(libraryId).stream().filter(t -> t.getController().isCanBeInExpression()).sorted();
    }
}
