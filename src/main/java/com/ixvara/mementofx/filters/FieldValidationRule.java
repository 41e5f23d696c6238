/*
 * Holds a validation rule as the JSON of filter rules plus an optional message, and turns it back
 * into the rules of a template's filter. fromJson and toJson convert to the short JSON kept in
 * field options. getRules reads the rules with the class of the template filter's default rules,
 * and buildValidationMessage prefers the user's message over a generated one.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.resources.CommonStrings;

import org.apache.commons.lang3.StringUtils;

/**
 * Validation of a field value before save: the value must pass the filter rules of the field's own
 * filter. Kept as JSON in the field's json options ("validation").
 */
public class FieldValidationRule {
    /**
     * Short names keep the stored JSON small, in the form {"r":..., "m":...}.
     */
    @SerializedName("r")
    private String rulesJson;
    @SerializedName("m")
    private String message;

    public FieldValidationRule(IFilterRules rules, String message) {
        // Null rules leave rulesJson null, which fromJson then treats as no rule.
        this.rulesJson = rules != null ? rules.toJson() : null;
        this.message = message;
    }

    /**
     * Null for an empty JSON or a rule without filter rules.
     */
    public static FieldValidationRule fromJson(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        FieldValidationRule rule = ModelUtils.gson.fromJson(json, FieldValidationRule.class);
        return rule != null && rule.rulesJson != null ? rule : null;
    }

    public String toJson() {
        return ModelUtils.gson.toJson(this);
    }

    /**
     * The rules are read with the rule class of the template's own filter.
     */
    public IFilterRules getRules(FieldTemplate template) {
        IFieldFilter<?> filter = template.getController().getFilter();
        return filter == null || rulesJson == null ? null
                : ModelUtils.gson.fromJson(rulesJson, filter.createDefaultRules().getClass());
    }

    public String getMessage() {
        return message;
    }

    public LibraryFilter.FilterItem createFilterItem(FieldTemplate template) {
        // Pairs this template's UUID with its rules as a filter condition on that field.
        return new LibraryFilter.FilterItem(template.getUuid(), getRules(template));
    }

    public String buildValidationMessage(FieldTemplate template) {
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        IFilterRules rules = getRules(template);
        // Otherwise the localized pattern gets the title and the rules' description, or an empty
        // description when the rules cannot be read.
        return String.format(CommonStrings.getString("validation.fail.message"), template.getTitle(),
                rules != null ? rules.description(template) : "");
    }
}
