/*
 * Tests one entry field by comparing two string sets: the values the field holds and the values
 * picked in the filter. Subclasses supply both sets, from the field and from its template. The
 * condition type is kept in a field and changed through setType, and it picks which of seven set
 * comparisons test applies.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.MultipleValuesFilterBase.MultipleValuesConditionTypes;

import java.util.Set;

/**
 * Rule comparing the set of values a field holds with the set chosen in the filter.
 */
public abstract class FilterMultipleValuesRulesBase implements IFilterRules {

    private MultipleValuesConditionTypes type = MultipleValuesConditionTypes.IS_ONE_OF;

    protected abstract Set<String> getFieldValues(EntryField field);

    protected abstract Set<String> getFilterValues(FieldTemplate templateField);

    public MultipleValuesConditionTypes getType() {
        return type;
    }

    public void setType(MultipleValuesConditionTypes type) {
        this.type = type;
    }

    @Override
    public boolean test(EntryField field) {
        Set<String> values = getFieldValues(field);
        Set<String> filter = getFilterValues(field.getTemplate());
        // A null type, as saveRule in MultipleValuesFilterBase stores when its choice box has no
        // value, acts as IS_ONE_OF. With values {a, b} and filter {b, c}, IS_ONE_OF is true while
        // EQUAL and CONTAINS_ALL are false. An empty filter makes IS_ONE_OF false and CONTAINS_ALL
        // true. The switch lists every constant, so a new constant needs a case here.
        return switch (type != null ? type : MultipleValuesConditionTypes.IS_ONE_OF) {
            case IS_ONE_OF -> values.stream().anyMatch(filter::contains);
            case IS_NOT_ONE_OF -> values.stream().noneMatch(filter::contains);
            case EQUAL -> values.equals(filter);
            case NOT_EQUAL -> !values.equals(filter);
            case EMPTY -> values.isEmpty();
            case NOT_EMPTY -> !values.isEmpty();
            case CONTAINS_ALL -> values.containsAll(filter);
        };
    }
}
