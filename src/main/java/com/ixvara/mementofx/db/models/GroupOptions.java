/*
 * Lists the field UUIDs entries are grouped by, in order, and keeps an option text per field in a
 * separate map that holds only fields added with an option. Both collections are owned here;
 * getFields returns the live list.
 */
package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields the entries are grouped by, outermost first, each with its group builder's option text.
 */
public class GroupOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> fields = new ArrayList<>();
    /**
     * Keyed by field UUID; a field without an entry here has no option.
     */
    private final Map<String, String> fieldsOptions = new HashMap<>();

    public GroupOptions() {
    }

    /**
     * A null source gives empty options.
     */
    public GroupOptions(GroupOptions options) {
        if (options != null) {
            fields.addAll(options.getFields());
            fieldsOptions.putAll(options.fieldsOptions);
        }
    }

    public List<String> getFields() {
        return fields;
    }

    public boolean isExists(FieldTemplate field) {
        return fields.contains(field.getUuid());
    }

    public String getFieldsGroupOptions(FieldTemplate field) {
        return fieldsOptions.get(field.getUuid());
    }

    /**
     * Duplicates are not checked: adding a field again lists it twice and replaces its option only
     * if the new one is not null.
     */
    public void addField(FieldTemplate field, String option) {
        fields.add(field.getUuid());
        if (option != null) {
            fieldsOptions.put(field.getUuid(), option);
        }
    }
}
