/*
 * Lists the expressions that name the entry a block acts on: four fixed ones plus one per
 * entry-typed context variable. It also shows an expression by its title and maps a chosen
 * expression to the library it belongs to.
 */
package com.ixvara.mementofx.automation.picker;

import com.ixvara.auto.model.AutoVariable;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

public class EntrySourceAutoPickerValueSource extends ContextAutoBlockValuesSource implements AutoBlockValueField.IAutoBlockValuesFormatter {
    public EntrySourceAutoPickerValueSource(AutoBlockContext blockContext) {
        super(blockContext);
    }

    public EntrySourceAutoPickerValueSource(String libraryId) {
        super(libraryId);
    }

    @Override
    public List<AutoBlockValueField.AutoBlockValueItem> buildValues() {
        var builder = new AutoBlockValuesBuilder();

        builder.value(CommonStrings.getString("current_entry"), "entry()");
        builder.value(CommonStrings.getString("previous_entry"), "lib().prevEntry(entry())");
        builder.value(CommonStrings.getString("first_entry"), "lib().firstEntry()");
        builder.value(CommonStrings.getString("last_entry"), "lib().lastEntry()");

        for (AutoVariable variable : contextVariables) {
            if (variable.isEntry()) {
                // Uses the variable's name as both the title and the expression.
                builder.value(variable.name, variable.name);
            }
        }
        return builder.buildValues();
    }

    @Override
    public String format(String value) {
        // Rebuilds the list on every call and returns the first matching title. For example,
        // "lib().firstEntry()" gives the first_entry title, and an unknown expression comes back
        // unchanged.
        return buildValues().stream().filter(v -> v.getExpression().equals(value)).map(v -> v.title).findFirst().orElse(value);
    }

    /**
     * Only an entry variable with extra, whose name equals value, yields another library, and the
     * first match wins. The four fixed expressions and anything else fall back to libraryId.
     */
    public String getLibraryIdByValue(String value) {
        for (AutoVariable variable : contextVariables) {
            if (variable.isEntry() && variable.extra != null) {
                if (variable.name.equals(value)) {
                    return TextUtils.decodeBase64(variable.extra);
                }
            }
        }
        return libraryId;
    }
}
