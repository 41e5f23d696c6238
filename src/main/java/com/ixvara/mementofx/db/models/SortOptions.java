/*
 * Holds the sort keys of an entry list in order, each paired with a direction. createComparator
 * turns them into a chained comparator using comparators a sample entry provides, and
 * getDescription gives the matching text. Field keys are resolved through a map of templates by
 * UUID at the time of the call, so keys for removed fields are passed over in both.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

/**
 * Ordered sort keys with their direction (1 ascending, anything else descending). A key is a field
 * UUID, SORT_BY_DATE (creation time) or SORT_MANUALLY (the entries' manual order).
 */
public class SortOptions implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String SORT_BY_DATE = "sort_by_date";
    public static final String SORT_MANUALLY = "sort_manually";

    private final List<Pair<String, Integer>> sort = new ArrayList<>();

    public SortOptions() {
    }

    /**
     * The pairs are immutable, so copying the list is enough; null gives empty options.
     */
    public SortOptions(SortOptions options) {
        if (options != null) {
            sort.addAll(options.sort);
        }
    }

    /**
     * The live list; changes go straight into these options.
     */
    public List<Pair<String, Integer>> getSort() {
        return sort;
    }

    public boolean isSortManually() {
        // Manual order counts only as the first key.
        return !sort.isEmpty() && SORT_MANUALLY.equals(sort.get(0).getKey());
    }

    public boolean isExists(FieldTemplate field) {
        return sort.stream().anyMatch(p -> p.getKey().equals(field.getUuid()));
    }

    /**
     * The direction stored for the field, or null when it is not a sort key.
     */
    public Integer getSortOrder(FieldTemplate field) {
        return sort.stream().filter(p -> p.getKey().equals(field.getUuid())).map(Pair::getValue).findFirst().orElse(null);
    }

    /**
     * The set also holds SORT_BY_DATE or SORT_MANUALLY when used, since they are stored like field
     * UUIDs.
     */
    public Set<String> getUsedFieldUUIDs() {
        return sort.stream().map(Pair::getKey).collect(Collectors.toSet());
    }

    /**
     * Chains the keys in order; keys naming no known field are skipped. Null when nothing is left,
     * so the loaded order stays.
     */
    public Comparator<Entry> createComparator(Entry sample, Map<String, FieldTemplate> fields) {
        // The sample is used only to obtain comparators, not compared itself.
        Comparator<Entry> result = null;
        for (Pair<String, Integer> p : sort) {
            Comparator<Entry> c;
            if (SORT_BY_DATE.equals(p.getKey())) {
                c = sample.getCreationDateComparator();
            } else if (SORT_MANUALLY.equals(p.getKey())) {
                c = sample.getManualOrderComparator();
            } else {
                FieldTemplate field = fields.get(p.getKey());
                // A field without a controller has no comparator and is skipped too.
                if (field == null || field.getController() == null) {
                    continue;
                }
                c = sample.getFieldComparator(field.getController(), field.getUuid());
            }
            // A null direction is not 1, so it sorts descending.
            if (!Objects.equals(p.getValue(), 1)) {
                c = c.reversed();
            }
            // Keys (title field, 1) then (SORT_BY_DATE, 0) give title ascending, with ties broken
            // by the reversed creation comparator.
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    /**
     * For example "Title ↑, Creation time ↓".
     */
    public String getDescription(Map<String, FieldTemplate> fields) {
        return sort.stream().map(p -> {
            String title;
            if (SORT_BY_DATE.equals(p.getKey())) {
                title = CommonStrings.getString("sort.creation_time");
            } else if (SORT_MANUALLY.equals(p.getKey())) {
                title = CommonStrings.getString("sort.manually");
            } else {
                FieldTemplate field = fields.get(p.getKey());
                if (field == null) {
                    // Unknown fields become null and are filtered out below; no keys gives an
                    // empty string.
                    return null;
                }
                title = field.getTitle();
            }
            return title + " " + (Objects.equals(p.getValue(), 1) ? "\u2191" : "\u2193");
        }).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }
}
