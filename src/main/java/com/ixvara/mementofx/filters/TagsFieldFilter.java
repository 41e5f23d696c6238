/*
 * Filters tag fields by a set of tag strings, plugged into MultipleValuesFilterBase through its
 * hooks. Allowed values are the tags that exist for the field, sorted, and the selection is those
 * the rule holds. Saving copies the checked tags into the rule's set in place. toExpr builds list
 * expressions over the alias, while the rule compares the entry's tags with its stored set.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.TagsFieldController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

public class TagsFieldFilter extends MultipleValuesFilterBase<String, TagsFieldFilter.LibraryFilterTagsRule> {

    @Override
    protected List<String> getAllowedValues(FieldTemplate fieldTemplate) {
        // Tags are sorted in natural String order, so the choice list appears in a stable order.
        return ( ((TagsFieldController) fieldTemplate.getController())
                .getExistsTags(fieldTemplate).stream().sorted().collect(Collectors.toList()));
    }


    @Override
    protected List<String> getSelectedValues(LibraryFilterTagsRule rule, List<String> allowedValues) {
        // A tag kept in the rule but no longer existing is not shown as checked.
        return allowedValues.stream().filter(t -> rule.tags.contains(t)).collect(Collectors.toList());
    }

    @Override
    protected void saveRuleItems(LibraryFilterTagsRule rule, ObservableList<String> checked) {
        // Clearing and refilling the existing set keeps the same instance that getFilterValues and
        // addTag use.
        rule.tags.clear();
        rule.tags.addAll(checked);
    }

    @Override
    public String toExpr(String alias, LibraryFilterTagsRule rule, FieldTemplate fieldTemplate) {
        // For alias "t" and tags a, b this gives any(t, # in ["a","b"]). HashSet order leaves list
        // order unspecified, so EQUAL compares the tags as sets in either order.
        String valuesArray = "[" + rule.tags.stream().map(c -> "\"" + IFieldFilter.escapeExprString(c) + "\"").collect(Collectors.joining(",")) + "]";
        String sameTags = sameValuesExpr(alias, valuesArray);
        return switch (rule.getType()) {
            // Matches when any tag of the field is in the list. Field tags [a, c] against
            // ["a","b"] is true.
            case IS_ONE_OF -> "any(" + alias + ", # in " + valuesArray + ")";
            case IS_NOT_ONE_OF -> "not any(" + alias + ", # in " + valuesArray + ")";
            case EQUAL -> sameTags;
            case NOT_EQUAL -> "not " + sameTags;
            case EMPTY -> alias + " == nil";
            case NOT_EMPTY -> alias + " != nil";
            // Matches only when every listed tag is on the field. ["a","b"] against field tags [a,
            // c] is false.
            case CONTAINS_ALL -> "all(" + valuesArray+", # in " + alias + ")";
        };
    }


    @Override
    public LibraryFilterTagsRule createDefaultRules() {
        return new LibraryFilterTagsRule();
    }


    public static class LibraryFilterTagsRule extends FilterMultipleValuesRulesBase {
        protected Set<String> tags = new HashSet<>();

        @Override
        protected Set<String> getFieldValues(EntryField field) {
            // Copies the controller's tags into a new set for comparison.
            return new HashSet<>(((TagsFieldController) field.getController()).getTags(field));
        }

        public LibraryFilterTagsRule addTag(String tag) {
            tags.add(tag);
            return this;
        }

        @Override
        protected Set<String> getFilterValues(FieldTemplate templateField) {
            // Returns the rule's own set, not a copy.
            return tags;
        }
    }
}
