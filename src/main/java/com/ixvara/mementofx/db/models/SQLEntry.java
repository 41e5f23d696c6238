/*
 * Wraps one SQL result row, a column-to-value map, as a read-only Entry. Its uuid is the string
 * "id" column, otherwise "row_" plus the row number, and a parent entry's uuid overrides both.
 * item() turns the columns into fields in the map's iteration order.
 */
package com.ixvara.mementofx.db.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

public class SQLEntry {

    private String uuid;
    private Entry parent;

    private final Map<String, Object> values;

    private SQLEntry(int row, Map<String, Object> values) {
        this.values = values;
        // A non-string id is ignored; row 4 without a string id gets "row_4".
        uuid = values.containsKey("id") && values.get("id") instanceof String ? (String) values.get("id") : "row_" + row;
    }


    public SQLEntry(int row, Map<String, Object> values, Entry parent) {
        this(row, values);
        this.parent = parent;
        if (parent != null) {
            uuid = parent.getUUID();
        }
    }

    public Entry getParent() {
        return parent;
    }

    /**
     * Each column's position becomes its field number. The "id" column yields null and is filtered
     * out, and without a parent the entry gets the library uuid "temp".
     */
    public Entry item() {
        List<java.util.Map.Entry<String, Object>> valuesList = new ArrayList<>(values.entrySet());

        List<EntryField> fields = IntStream.range(0, valuesList.size())
                .mapToObj(i -> VirtualEntryField.create(i, valuesList.get(i).getKey(), valuesList.get(i).getValue(), parent))
                .filter(Objects::nonNull)
                .toList();

        return Entry.create(uuid, fields, this.parent != null ? this.parent.getLibUUID() : "temp");
    }

}
