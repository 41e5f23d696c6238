/*
 * Filters single-choice fields by a set of integer item codes, plugged into
 * MultipleValuesFilterBase through its hooks. Allowed values come from the field controller's item
 * list, and the selected ones are items whose code the rule holds. Saving stores the codes of the
 * checked items. toExpr maps the codes back to item titles to build the expression, while the rule
 * tests entries by comparing codes as strings.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

public class SingleChoiceFieldFilter extends MultipleValuesFilterBase<ChoiceFieldControllerBase.ChoiceItem,
        SingleChoiceFieldFilter.SingleChoiceFieldFilterRule> {

    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getAllowedValues(FieldTemplate fieldTemplate) {
        return ( ((ChoiceFieldControllerBase) fieldTemplate.getController())
        .listItems(fieldTemplate).list());
    }

    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getSelectedValues(SingleChoiceFieldFilterRule rule,
                                                                           List<ChoiceFieldControllerBase.ChoiceItem> allowedValues) {
        // Keeps the allowed list order. A code whose item is no longer in the list is not shown as
        // checked.
        return allowedValues.stream().filter(o -> rule.codes.contains(o.code)).collect(Collectors.toList());
    }

    @Override
    protected void saveRuleItems(SingleChoiceFieldFilterRule rule, ObservableList<ChoiceFieldControllerBase.ChoiceItem> checked) {
        // Replaces the code set with a new set built from the checked items.
        rule.codes = checked.stream().map(ChoiceFieldControllerBase.ChoiceItem::getCode).collect(Collectors.toSet());
    }

    @Override
    public String toExpr(String alias, SingleChoiceFieldFilterRule rule, FieldTemplate fieldTemplate) {
        // Codes with no matching item are left out, and titles rather than codes go into the
        // expression. For example, items titled "Red" and "Blue" give ["Red","Blue"].
        List<ChoiceFieldControllerBase.ChoiceItem> values = getAllowedValues(fieldTemplate).stream().filter(c -> rule.codes.contains(c.code)).toList();
        String valuesArray = "[" + values.stream().map(c -> "\"" + IFieldFilter.escapeExprString(c.title) + "\"").collect(Collectors.joining(",")) + "]";

        return switch (rule.getType()) {
            // getFieldValues yields at most one value, and CONTAINS_ALL is rendered the same as
            // IS_ONE_OF.
            case IS_ONE_OF, CONTAINS_ALL -> alias + " in " + valuesArray;
            case IS_NOT_ONE_OF -> alias + " not in " + valuesArray;
            // The alias is wrapped in a one-item list, so EQUAL holds only when exactly one item
            // is selected and it matches: ["Red"] == ["Red"].
            case EQUAL -> "[" + alias + "] == " + valuesArray;
            case NOT_EQUAL -> "[" + alias + "] != " + valuesArray;
            case EMPTY -> alias + " == nil";
            case NOT_EMPTY -> alias + " != nil";
        };
    }

    @Override
    public SingleChoiceFieldFilterRule createDefaultRules() {
        return new SingleChoiceFieldFilterRule();
    }

    public static class SingleChoiceFieldFilterRule extends FilterMultipleValuesRulesBase {
        /**
         * Stored in JSON under the short key "c".
         */
        @SerializedName("c")
        protected Set<Integer> codes = new LinkedHashSet<>();

        @Override
        protected Set<String> getFieldValues(EntryField field) {
            // An empty field gives an empty set. Otherwise the int content is turned into a string
            // so it compares with the stringified codes from getFilterValues.
            return field.isEmptyValue() ? Collections.emptySet() :
                    Collections.singleton(field.getContent().getIntContent().toString());
        }

        @Override
        protected Set<String> getFilterValues(FieldTemplate templateField) {
            return codes.stream().map(Object::toString).collect(Collectors.toSet());
        }

        public SingleChoiceFieldFilterRule addCode(Integer code) {
            this.codes.add(code);
            return this;
        }
    }
}
