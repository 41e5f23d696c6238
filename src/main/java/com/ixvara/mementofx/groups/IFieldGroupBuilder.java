/*
 * Defines how entries are split by one field. An implementation supplies an option editor, the
 * keys for a field's value and, if it wishes, titles for keys. The shared group method builds the
 * ordered key-to-entries map from those keys.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javafx.scene.Node;

/**
 * Splits a library's entries into groups by the value of one field. The option string (kept in
 * GroupOptions per field) tunes the grouping, e.g. a date field groups by day, month or year.
 */
public interface IFieldGroupBuilder {

    /**
     * Editor of the option; saver gets the new option on each change.
     */
    Node createGroupOptionNode(String option, Consumer<String> saver);

    /**
     * Keys of the groups the field's value belongs to, empty when the value is empty. Keys sort in
     * group order.
     */
    List<String> getGroupKeys(EntryField field, String option);

    /**
     * By default a key is shown as it is.
     */
    default String getGroupTitle(FieldTemplate template, String key, String option) {
        return key;
    }

    /**
     * Group key to entries, in key order. An entry with several values is in each of their groups;
     * entries with an empty value (or without the field) come last, under the key "".
     */
    default Map<String, List<Entry>> group(FieldTemplate template, String option, Collection<Entry> entries) {
        // TreeMap sorts keys in natural string order, so keys must be built to sort in group
        // order.
        TreeMap<String, List<Entry>> groups = new TreeMap<>();
        List<Entry> empty = new ArrayList<>();
        for (Entry entry : entries) {
            EntryField field = entry.getField(template.getUuid());
            // Missing or empty fields never reach getGroupKeys.
            List<String> keys = field != null && !field.isEmptyValue() ? getGroupKeys(field, option) : List.of();
            // A non-empty field for which no keys come back also ends in the empty group.
            if (keys.isEmpty()) {
                empty.add(entry);
            }
            // A key listed twice adds the entry twice to the same group.
            keys.forEach(k -> groups.computeIfAbsent(k, x -> new ArrayList<>()).add(entry));
        }
        // Copying into a LinkedHashMap keeps the sorted order and lets the empty group go last;
        // inside the TreeMap the empty key would sort first.
        Map<String, List<Entry>> result = new LinkedHashMap<>(groups);
        if (!empty.isEmpty()) {
            result.put("", empty);
        }
        return result;
    }
}
