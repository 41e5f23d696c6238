/*
 * A filter rule is a predicate over entry fields that can also be written as JSON with the shared
 * Gson instance and can describe itself through the field template.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Rules of one filter item: test an entry field. Stored through Gson and Java serialization.
 */
public interface IFilterRules extends Predicate<EntryField>, Serializable {

    default String toJson() {
        return ModelUtils.gson.toJson(this);
    }

    /**
     * Short text shown for the rule, e.g. in the colorize rules list.
     */
    default String description(FieldTemplate template) {
        // By default only the template title is shown, so the rule's own settings appear only
        // where an implementation overrides this.
        return template.getTitle();
    }
}
