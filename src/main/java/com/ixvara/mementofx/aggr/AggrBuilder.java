/*
 * Connects field templates to aggregation functions. The static part parses and stores a
 * template's aggregation JSON and resolves function codes. An instance walks its templates and
 * builds FieldAggrItems, each of which computes one formatted value over a set of entries. The
 * function registry is fixed. A code is resolved again every time an item asks for its function,
 * so an unknown code gives no function rather than an error.
 */
package com.ixvara.mementofx.aggr;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.aggr.functions.AvgAggrFunction;
import com.ixvara.mementofx.aggr.functions.CountAggrFunction;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.aggr.functions.MaxAggrFunction;
import com.ixvara.mementofx.aggr.functions.MinAggrFunction;
import com.ixvara.mementofx.aggr.functions.SumAggrFunction;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the aggregations configured on fields (the template's aggregation JSON, a list of
 * AggrItem) and computes them over entries.
 */
public class AggrBuilder {
    /**
     * A fixed registry, kept in this order. Arrays.asList makes the list fixed-size, so callers of
     * listFunctions cannot add or remove functions, and a lookup returns the first function whose
     * code matches.
     */
    private static final List<IAggrFunction<?>> functions = Arrays.asList(new SumAggrFunction(), new AvgAggrFunction(),
            new MinAggrFunction(), new MaxAggrFunction(), new CountAggrFunction());

    public static List<IAggrFunction<?>> listFunctions() {
        return functions;
    }

    /**
     * Null for a code no function has.
     */
    public static IAggrFunction<?> getFunctionByCode(String code) {
        return functions.stream().filter(f -> f.getCode().equals(code)).findFirst().orElse(null);
    }

    /**
     * One configured aggregation: the function code and an optional text shown after the value.
     */
    public static class AggrItem implements Serializable {
        /**
         * Serialized with the short keys f and p inside the template's aggregation JSON.
         */
        @SerializedName("f")
        private String function;
        @SerializedName("p")
        private String postfix;

        public AggrItem(String function, String postfix) {
            this.function = function;
            this.postfix = postfix;
        }

        public String getFunction() {
            return function;
        }

        public String getPostfix() {
            return postfix;
        }

        /**
         * Resolved on every call through getFunctionByCode, so it is null for a code that is not
         * in the registry.
         */
        public IAggrFunction<?> getAggrFunction() {
            return getFunctionByCode(function);
        }
    }

    public static class FieldAggrItem {
        private final AggrItem aggrItem;
        private final FieldTemplate template;

        public FieldAggrItem(AggrItem aggrItem, FieldTemplate template) {
            this.aggrItem = aggrItem;
            this.template = template;
        }

        public AggrItem getAggrItem() {
            return aggrItem;
        }

        public FieldTemplate getTemplate() {
            return template;
        }

        /**
         * The formatted result, without the postfix.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public String calc(Collection<Entry> entries) {
            // Raw types let an accumulator of whatever type the function creates pass through
            // accumulate and getTextResult. calc needs a known function, and items built by
            // getAggrItems always have one.
            IAggrFunction function = aggrItem.getAggrFunction();
            // A new accumulator is made on each call, so calc can run over different entry sets
            // without carrying totals from one run to the next.
            Object accumulator = function.createAccumulateObject(template);
            // Each entry contributes its value for this template's field, looked up by the
            // template UUID.
            entries.forEach(e -> function.accumulate(accumulator, e.getField(template.getUuid())));
            return function.getTextResult(accumulator, template, null);
        }

        @Override
        public String toString() {
            return template.getTitle() + ", " + aggrItem.getAggrFunction().getTitle();
        }
    }

    private final List<FieldTemplate> templates;

    public AggrBuilder(List<FieldTemplate> templates) {
        this.templates = templates;
    }

    public static List<AggrItem> parseAggrItems(FieldTemplate template) {
        // Null or empty JSON means no aggregations.
        if (StringUtils.isEmpty(template.getAggrJson())) {
            return new ArrayList<>();
        }
        try {
            AggrItem[] items = ModelUtils.gson.fromJson(template.getAggrJson(), AggrItem[].class);
            // Gson returns null for the JSON literal null, which also gives an empty list; copying
            // into an ArrayList makes the result editable before it goes back to saveAggrItems.
            return items != null ? new ArrayList<>(Arrays.asList(items)) : new ArrayList<>();
        } catch (JsonParseException e) {
            return new ArrayList<>();
        }
    }

    public static void saveAggrItems(FieldTemplate template, List<AggrItem> items) {
        // An empty list is stored as null, which parseAggrItems reads back as an empty list.
        template.setAggrJson(items.isEmpty() ? null : ModelUtils.gson.toJson(items));
    }

    /**
     * The aggregations of every template, in template order, leaving out unknown functions and
     * functions the field type does not support.
     */
    public List<FieldAggrItem> getAggrItems() {
        List<FieldAggrItem> result = new ArrayList<>();
        for (FieldTemplate t : templates) {
            // Keeps template order and, within each template, the order of the JSON. An item is
            // dropped when its code is unknown or when the field's controller does not support the
            // function, so two stored items, one of them with an unknown code, give one
            // FieldAggrItem.
            result.addAll(parseAggrItems(t).stream()
                    .filter(i -> i.getAggrFunction() != null && t.getController().isSupportAggregation(i.getAggrFunction()))
                    .map(i -> new FieldAggrItem(i, t)).collect(Collectors.toList()));
        }
        return result;
    }
}
