/*
 * Holds a named entry filter whose root group lists FilterItems, each pairing a field template
 * UUID with that field's rules, combined with AND or OR. Filters are built from a compact script
 * JSON ({"group": type, "items": [{"t": field UUID, "r": rules JSON}]}) that triggers, widgets,
 * lookups, automation blocks and web pages carry. Parsing it needs the library's field map, which
 * supplies each field's rule class. An export form adds the id, the name and each rule's class
 * name, so importFilter can rebuild a filter without the field map. Only direct FilterItem
 * children of the root group are read by the predicate, JSON and expression code.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.auto.model.FilterBlock;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.fields.LookupFieldController;
import com.ixvara.mementofx.filters.EmbeddedFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.mementofx.filters.ILibraryFilter;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.web.WebPageViewBody;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryFilter implements Serializable, Comparable<LibraryFilter>, ILibraryFilter {
    static final long serialVersionUID = 3925390080972652062L;

    private String uuid;
    private String name;
    private FilterGroup rootGroup;
    private boolean useAsTab;

    public LibraryFilter(String uuid, String name, FilterGroup rootGroup) {
        this.uuid      = uuid;
        this.name      = name;
        this.rootGroup = rootGroup;
    }

    @Override
    public String getName() {
        return name;
    }

    public FilterGroup getRootGroup() {
        return rootGroup;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isUseAsTab() {
        return useAsTab;
    }

    public void setUseAsTab(boolean useAsTab) {
        this.useAsTab = useAsTab;
    }

    @Override
    public int compareTo(LibraryFilter that) {
        // Orders filters by name through the collator-based comparison in TextUtils.
        return TextUtils.compareWithCollator(this.name, that.name);
    }

    public static class FilterGroup implements Serializable{
        public static int GROUP_BY_AND = 0;
        public static int GROUP_BY_OR  = 1;

        /**
         * Declared as Serializable, so entries other than FilterItem can be stored, but every
         * method shown acts only on FilterItem entries.
         */
        private List<Serializable> childs   = new ArrayList<>();
        private int    groupType;

        public FilterGroup(int groupType) {
            this.groupType = groupType;
        }

        /**
         * Leaves groupType at 0, which is GROUP_BY_AND.
         */
        public FilterGroup(FilterItem item){
            childs.add(item);
        }

        public List<Serializable> getChilds() {
            return childs;
        }

        public int getGroupType() {
            return groupType;
        }
    }


    public static class FilterItem implements Serializable{
        private String templateUUID;
        private IFilterRules rules;

        public FilterItem(String templateUUID, IFilterRules rules) {
            this.templateUUID = templateUUID;
            this.rules        = rules;
        }

        public String getTemplateUUID() {
            return templateUUID;
        }

        public IFilterRules getRules() {
            return rules;
        }
    }

    public static LibraryFilter create() {
        return new LibraryFilter(UUID.randomUUID().toString(), "", new FilterGroup(FilterGroup.GROUP_BY_AND));
    }

    /**
     * Collects into a set, so a field used by several items appears once.
     */
    public Set<String> getUsedFieldUUIDs() {
        return rootGroup.getChilds().stream().filter(g -> g instanceof FilterItem)
                .map(i->((FilterItem)i).getTemplateUUID())
                .collect(Collectors.toSet());
    }


    /**
     * Folds the items left to right, so items A, B and C under OR give (A or B) or C. With no
     * items the result is null, which callers read as "accept everything". A group type other than
     * AND or OR keeps only the first item's predicate.
     */
    public Predicate<Entry> createPredicate() {
        Predicate<Entry> predicate = null;
        for (Serializable c : rootGroup.getChilds()) {
            if(c instanceof FilterItem) {
                EntryPredicate pred = new EntryPredicate((FilterItem) c);
                if(predicate == null)
                    predicate = pred;
                else
                    if(rootGroup.getGroupType() == FilterGroup.GROUP_BY_AND)
                        predicate = predicate.and(pred);
                    else
                        if(rootGroup.getGroupType() == FilterGroup.GROUP_BY_OR)
                            predicate = predicate.or(pred);
            }
        }
        return predicate;
    }

    /**
     * Removes through the iterator, so the list can be changed during the walk without a
     * ConcurrentModificationException; every matching item goes, not just the first.
     */
    public void deleteFilterItemByField(String fieldUUID) {
        Iterator<Serializable> it = rootGroup.getChilds().iterator();
        while(it.hasNext()) {
            Serializable o = it.next();
            if (o instanceof FilterItem && ((FilterItem) o).templateUUID.equals(fieldUUID)) {
                it.remove();
            }
        }
    }

    /**
     * Tests one entry against one item's rules; assigning the rules to a Predicate<EntryField>
     * means IFilterRules is itself a field predicate.
     */
    public static class EntryPredicate implements Predicate<Entry> {
        private Predicate<EntryField> fieldPredicate;
        private String templateUUID;

        public EntryPredicate(FilterItem filterItem) {
            this.fieldPredicate = filterItem.getRules();
            this.templateUUID = filterItem.getTemplateUUID();
        }

        /**
         * An entry that lacks the field passes, so a filter on a field an entry doesn't have never
         * hides it.
         */
        @Override
        public boolean test(Entry entry) {
            EntryField field = entry.getField(templateUUID);
            return field != null ? fieldPredicate.test(field):true;
        }
    }

    /**
     * With no items the same list instance comes back unfiltered; otherwise a new list holds the
     * matching entries in their original order.
     */
    @Override
    public List<Entry> filter(List<Entry> entries) {
        Predicate<Entry> predicate = createPredicate();
        if (predicate == null) {
            return entries;
        }
        return entries.stream().filter(predicate).collect(Collectors.toList());
    }


    public static LibraryFilter lookupFilter(LookupFieldController.LookupFieldJsonOptions options) {
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(options.libraryId);
        return scriptFilter(options.filter, fields);
    }

    public static LibraryFilter scriptFilter(Trigger trigger, Map<String, FieldTemplate> fields) {
        return scriptFilter(trigger.getFilter(), fields);
    }

    public static LibraryFilter widgetFilter(Widget widget, Map<String, FieldTemplate> fields) {
        return scriptFilter(widget.getFilter(), fields);
    }

    /**
     * Drops the first character of the block's expression before parsing, so the expression must
     * be at least one character long.
     */
    public static LibraryFilter autoFilter(FilterBlock filterBlock, Map<String, FieldTemplate> fields) {
        return scriptFilter(filterBlock.getExpression().substring(1), fields);
    }

    /**
     * The page body holds a JSON object whose "filter" key carries the script JSON string; an
     * empty body filter yields null rather than an empty filter.
     */
    public static LibraryFilter webPageFilter(WebPageViewBody body, LocalLibrary library) {
        if (StringUtils.isEmpty(body.getFilter())) {
            return null;
        }
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
        String filterScript = new JSONObject(body.getFilter()).getString("filter");
        return scriptFilter(filterScript, fields);
    }


    /**
     * Returns null for empty input. Items whose field is not in the map, or whose controller has
     * no filter, are dropped without notice. Embedded-object filters parse their rules with their
     * own parser, and all others are read by Gson into the class of the controller's default
     * rules. A missing "items" array makes getJSONArray throw a JSONException.
     */
    private static LibraryFilter scriptFilter(String scriptFilter, Map<String, FieldTemplate> fields) {
        if (StringUtils.isEmpty(scriptFilter)) {
            return null;
        }
        JSONObject filterParams = new JSONObject(scriptFilter);
        LibraryFilter filter = LibraryFilter.create();
        filter.rootGroup.groupType = filterParams.optInt("group", 0);
        JSONArray items = filterParams.getJSONArray("items");
        for (int i=0; i < items.length(); i++) {
            String fieldUUID = items.getJSONObject(i).getString("t");
            if (fields.containsKey(fieldUUID)) {
                IFieldFilter fieldFilter = fields.get(fieldUUID).getController().getFilter();
                if (fieldFilter != null) {
                    IFilterRules rule = fieldFilter instanceof EmbeddedFieldFilter ?
                            EmbeddedFieldFilter.LibraryFilterEmbeddedObjectRules.parse(items.getJSONObject(i).getString("r")) :
                            ModelUtils.gson.fromJson(items.getJSONObject(i).getString("r"), fieldFilter.createDefaultRules().getClass());
                    filter.rootGroup.getChilds().add(new FilterItem(fieldUUID, rule));
                }
            }
        }
        return filter;
    }


    /**
     * Writes the same format scriptFilter reads, taking "r" from each rule's own toJson. Items
     * whose JSON building throws are mapped to null and filtered out, so one bad item doesn't fail
     * the whole filter.
     */
    public String toScriptFilterJSON() {
        return new JSONObject()
                .put("group", rootGroup.groupType)
                .put("items", new JSONArray(
                        rootGroup.childs.stream().filter(c -> c instanceof FilterItem).map(f -> {
                            try {
                                return new JSONObject().put("t", ((FilterItem) f).templateUUID)
                                        .put("r", ((FilterItem) f).rules.toJson());
                            } catch (JSONException e) {
                                return null;
                            }
                        }).filter(Objects::nonNull).collect(Collectors.toList())
                )).toString();
    }

    /**
     * Extends the script format with the filter's id and name, and for each item "rc", the rules'
     * class name. "r" here is the Gson form of the rules, which matches how importFilter reads
     * them back.
     */
    public String toExportFilterJSON() {
        return new JSONObject()
                .put("group", rootGroup.groupType)
                .put("id", uuid)
                .put("name", name)
                .put("items", new JSONArray(
                        rootGroup.childs.stream().filter(c -> c instanceof FilterItem).map(f -> {
                            try {
                                return new JSONObject().put("rc", ((FilterItem) f).rules.getClass().getName())
                                        .put("t", ((FilterItem) f).templateUUID)
                                        .put("r", ModelUtils.gson.toJson(((FilterItem) f).rules));
                            } catch (JSONException e) {
                                return null;
                            }
                        }).filter(Objects::nonNull).collect(Collectors.toList())
                )).toString();
    }


    /**
     * Rebuilds a filter from the export format: a missing id gets a new random UUID, while a
     * missing name or items array throws. Each rule class is loaded by name without initializing
     * it and must implement IFilterRules, or asSubclass throws. An unknown class name aborts the
     * whole import with a RuntimeException.
     */
    public static LibraryFilter importFilter(String scriptFilter) {
        if (StringUtils.isEmpty(scriptFilter)) {
            return null;
        }
        JSONObject filterParams = new JSONObject(scriptFilter);
        LibraryFilter filter = LibraryFilter.create();
        filter.rootGroup.groupType = filterParams.optInt("group", 0);
        filter.uuid = filterParams.optString("id", UUID.randomUUID().toString());
        filter.name = filterParams.getString("name");
        JSONArray items = filterParams.getJSONArray("items");
        for (int i=0; i < items.length(); i++) {
            String fieldUUID = items.getJSONObject(i).getString("t");
            String ruleClassName = items.getJSONObject(i).getString("rc");
            try {
                Class<? extends IFilterRules> ruleClass = Class.forName(ruleClassName, false, LibraryFilter.class.getClassLoader())
                        .asSubclass(IFilterRules.class);
                IFilterRules rule = ModelUtils.gson.fromJson(items.getJSONObject(i).getString("r"), ruleClass);
                filter.rootGroup.getChilds().add(new FilterItem(fieldUUID, rule));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return filter;
    }

    /**
     * Joins each item's rendered rule with "&&" for AND and "||" for every other group type,
     * naming the field "field_" + its number. For example, two rules rendered as R1 and R2 under
     * AND give "R1 && R2". Items with no matching template, no rules or a null rendering are
     * skipped, so an empty filter gives "".
     */
    public String toExpr(LocalLibrary library) {
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
        StringBuilder expr = new StringBuilder();
        String logicalOperator = rootGroup.getGroupType() == FilterGroup.GROUP_BY_AND ? "&&" : "||";
        for(Serializable c: rootGroup.getChilds()) {
            if (c instanceof FilterItem fi) {
                FieldTemplate fieldTemplate = fields.get(fi.templateUUID);
                if (fieldTemplate != null && fi.getRules() != null) {
                    String rule = fieldTemplate.getController().getFilter().toExpr("field_" + fieldTemplate.getNumber(),
                            fi.getRules(), fieldTemplate );
                    if (rule != null) {
                        if (!expr.isEmpty()) {
                            expr.append(" ").append(logicalOperator).append(" ");
                        }
                        expr.append(rule);
                    }
                }
            }
        }
        // Prints the finished expression to standard output before returning it.
        System.out.println("Expr: " + expr.toString());
        return expr.toString();
    }
}
