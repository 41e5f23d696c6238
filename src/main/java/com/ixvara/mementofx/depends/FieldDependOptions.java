/*
 * Holds a field's dependency rules, loads and saves them as Gson JSON on its template, and decides
 * whether a slave state passes. The editor loads with fromTemplate, changes items through
 * getOptions and set, then calls save. test keeps the rules of one kind, asks a caller function
 * for each master's value codes and joins the answers by the group type.
 */
package com.ixvara.mementofx.depends;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Stream;

/**
 * The dependencies of one field, kept as JSON in its template ("depend"). Several dependencies are
 * joined by AND (group type 0) or OR (1).
 */
public class FieldDependOptions {

    /**
     * Registry of dependency kinds by code, kept in registration order with visibility first.
     */
    public static final Map<String, IFieldDependType> types = new LinkedHashMap<>();

    static {
        Stream.of(new VisibleFieldDependType(), new ChoiceContentDependType(), new RadioButtonsContentDependType(),
                new CheckBoxesContentDependType(), new TreeContentDependType()).forEach(t -> types.put(t.getCode(), t));
    }

    /**
     * Stored templates contain these JSON key names; changing them stops saved rules from being
     * read.
     */
    @SerializedName("items")
    private List<FieldDependOptionItem> options = new ArrayList<>();
    @SerializedName("group")
    private int groupType;

    public FieldDependOptions() {
    }

    public FieldDependOptions(Collection<FieldDependOptionItem> options) {
        this.options = new ArrayList<>(options);
    }

    public static FieldDependOptions fromTemplate(FieldTemplate template) {
        // Gson can return null, for example on empty JSON text, so callers always get an options
        // object.
        FieldDependOptions options = template.isHaveDepend() ? ModelUtils.gson.fromJson(template.getDependJson(), FieldDependOptions.class) : null;
        return options != null ? options : new FieldDependOptions();
    }

    /**
     * An empty list clears the template's dependencies.
     */
    public void save(FieldTemplate template) {
        // An emptied list writes null rather than an empty JSON array of items.
        template.setDependJson(options.isEmpty() ? null : ModelUtils.gson.toJson(this));
    }

    public List<FieldDependOptionItem> getOptions() {
        return options;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        // Negative values become 0; test treats every value but 1 as AND.
        this.groupType = Math.max(groupType, 0);
    }

    /**
     * Whether a slave state passes the dependencies of one kind (visibility or content). A
     * dependency with no master value checked for the state, or whose master is missing, does not
     * restrict it.
     */
    public boolean test(String slaveCode, boolean visibleType, boolean edit, IntFunction<Set<String>> masterValues) {
        List<Boolean> results = options.stream()
                .filter(o -> o.isVisibleDependType() == visibleType && (edit || !o.isOnlyWhenEdit()))
                .map(o -> {
                    Set<String> checked = o.getMasterValuesBySlave(slaveCode);
                    Set<String> values = masterValues.apply(o.getMasterTemplateIndex());
                    // Null means the rule does not restrict this state, because nothing is checked
                    // for it or the master is absent; true means the master holds a checked code.
                    return checked.isEmpty() || values == null ? null : !Collections.disjoint(checked, values);
                })
                .filter(Objects::nonNull).toList();
        // With no restricting rule, the state passes.
        if (results.isEmpty()) {
            return true;
        }
        // Example: results true and false pass under OR (group 1) and fail under AND.
        return groupType == 1 ? results.contains(Boolean.TRUE) : !results.contains(Boolean.FALSE);
    }

    /**
     * Value codes of an entry's master field, or null when the entry has no such master field.
     */
    public static Set<String> viewValues(Entry entry, int masterNumber) {
        EntryField master = entry.getField(masterNumber);
        // Null when the field is missing or cannot be a master, and test then ignores the rule.
        return master != null && master.getController() instanceof IDependMasterField m
                ? m.getViewDependMasterValues(master) : null;
    }

    /**
     * One rule: the master field number, the kind code, and for each slave state code the master
     * codes that allow it.
     */
    public static class FieldDependOptionItem {
        @SerializedName("m")
        private int masterTemplateIndex;
        @SerializedName("t")
        private String typeCode;
        @SerializedName("v")
        private Map<String, Set<String>> values = new HashMap<>();
        @SerializedName("e")
        private boolean onlyWhenEdit;

        public FieldDependOptionItem(int masterTemplateIndex, String typeCode) {
            this.masterTemplateIndex = masterTemplateIndex;
            this.typeCode = typeCode;
        }

        public int getMasterTemplateIndex() {
            return masterTemplateIndex;
        }

        public String getTypeCode() {
            return typeCode;
        }

        public boolean isVisibleDependType() {
            return VisibleFieldDependType.CODE.equals(typeCode);
        }

        public boolean isOnlyWhenEdit() {
            return onlyWhenEdit;
        }

        public void setOnlyWhenEdit(boolean onlyWhenEdit) {
            this.onlyWhenEdit = onlyWhenEdit;
        }

        /**
         * The master value codes checked for a slave state; empty when none.
         */
        public Set<String> getMasterValuesBySlave(String slaveCode) {
            // A deserialized item may lack the map, hence the null check.
            Set<String> set = values != null ? values.get(slaveCode) : null;
            return set != null ? set : Collections.emptySet();
        }

        public void set(String slaveCode, String masterCode, boolean checked) {
            if (values == null) {
                values = new HashMap<>();
            }
            Set<String> set = values.computeIfAbsent(slaveCode, k -> new HashSet<>());
            if (checked) {
                set.add(masterCode);
            } else {
                set.remove(masterCode);
                // An emptied set is dropped, since a missing key already means unrestricted. For
                // example, setting and then clearing code x for state a leaves no key a.
                if (set.isEmpty()) {
                    values.remove(slaveCode);
                }
            }
        }
    }
}
