/*
 * Keeps a named snapshot of an entry's field values, each as field content JSON keyed by template
 * UUID, and writes them into another entry on fill. Storing JSON rather than content objects means
 * later edits to the source entry do not change the snapshot, and each fill parses fresh objects,
 * so filled entries share nothing.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.utils.MyUUIDGenerator;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named set of field values that a new entry can start with. Values are field content JSON keyed
 * by field template UUID; sorted by name.
 */
public class PrefillEntry implements Serializable, Comparable<PrefillEntry> {
    private static final long serialVersionUID = 1L;

    /**
     * Made once when created and kept for the object's life.
     */
    private final String uuid;
    private String name;
    /**
     * Insertion-ordered, so fill writes fields in the source entry's field order.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * Takes the entry's non-empty field values.
     */
    public PrefillEntry(String name, Entry entry) {
        this.uuid = MyUUIDGenerator.generate();
        this.name = name;
        entry.getFields().stream().filter(f -> !f.isEmptyValue())
                .forEach(f -> values.put(f.getTemplate().getUuid(), ModelUtils.gson.toJson(f.getContent())));
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Fields the library no longer has are skipped.
     */
    public void fill(Entry entry) {
        values.forEach((fieldUUID, json) -> {
            EntryField field = entry.getField(fieldUUID);
            if (field != null) {
                // The whole content of the field is replaced, not merged.
                field.replaceContent(ModelUtils.gson.fromJson(json, FieldContent.class));
            }
        });
    }

    @Override
    public int compareTo(PrefillEntry o) {
        // String.valueOf turns a null name into "null", so a nameless item sorts as that word
        // instead of throwing.
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(name), String.valueOf(o.name));
    }
}
