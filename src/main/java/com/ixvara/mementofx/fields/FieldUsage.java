/*
 * Lists the roles a field can take in an entry, each holding the key of its display title.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * Role of a field in its entry. Stored by name in the template JSON.
 */
public enum FieldUsage implements ITitledObject {
    NOT_USAGE("field.usage.none"),
    USAGE_IN_TITLE("field.usage.title"),
    USAGE_IN_HINT("field.usage.hint"),
    USAGE_IN_STATUS("field.usage.status"),
    USAGE_IN_ICON("field.usage.icon"),
    HIDDEN("field.usage.hidden"),
    /**
     * The embedded-object roles reuse the title and hint keys, so they show the same titles as
     * USAGE_IN_TITLE and USAGE_IN_HINT.
     */
    EMBEDDED_OBJECT_NAME("field.usage.title"),
    EMBEDDED_OBJECT_HINT("field.usage.hint");

    private final String titleKey;

    FieldUsage(String titleKey) {
        this.titleKey = titleKey;
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleKey);
    }
}
